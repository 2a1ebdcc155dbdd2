public final class BytePair
{
	byte firstValue;
	byte secondValue;
	/**
	 * Stores both bytes unchanged, in the given order.
	 */
	public BytePair (byte a, byte b)
	{
		this.firstValue = a;
		this.secondValue = b;
	}
}
