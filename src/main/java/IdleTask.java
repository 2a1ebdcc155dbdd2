public final class IdleTask implements Runnable{
	public IdleTask(BattleCanvas father) {
	}
	/**
	 * Does nothing when run; the constructor keeps no reference to its argument.
	 */
	public final void run() {
	}
};
