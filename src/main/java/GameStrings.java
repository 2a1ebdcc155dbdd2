// 整体功能：将武将名、城市名、菜单项、战术描述、提示等字符串集中定义，作为 GameStrings.* 对外引用的来源

public final class GameStrings {
    /**
     * Entry 0 is an empty string, so the first general's name sits at index 1, and a general's
     * index can be used directly, with no offset.
     */
    public static final String[] generalNames = {"",
            "马腾", "韩遂", "杨阜", "刘备", "关羽", "张飞", "高览", "袁熙", "郭图", "陈震",
            "侯选", "成宜", "程银", "张横", "赵月", "成公英", "贾诩", "李傕", "郭汜", "华雄",
            "樊稠", "宋宪", "陈兰", "董卓", "李儒", "吕布", "徐荣", "张济", "侯成", "袁绍",
            "颜良", "文丑", "田丰", "高干", "沮授", "审配", "袁谭", "逢纪", "张南", "刘璋",
            "王甫", "黄权", "雷铜", "董允", "张任", "严颜", "吴兰", "阎圃", "法正", "孟达",
            "吕凯", "吴懿", "张松", "吕旷", "伊籍", "曹仁", "夏侯渊", "曹洪", "乐进", "李典",
            "曹操", "于禁", "夏侯惇", "荀彧", "孙乾", "马忠", "刘度", "韩玄", "孙策", "韩当",
            "太史慈", "吕范", "黄盖", "程普", "贾华", "朱治", "周善", "虞翻", "陈武", "严畯",
            "田畴", "简雍", "赵云", "公孙康", "郝昭", "廖化", "蒯越", "胡车儿", "许攸", "武安国",
            "王累", "张卫", "董荼奴", "高定", "李恢", "文聘", "周仓", "典韦", "程昱", "糜竺",
            "刑道荣", "谭雄", "甘宁", "朱然", "华歆", "陆绩", "陈登", "满宠", "蒯良", "雷薄",
            "张郃", "淳干琼", "许褚", "杨洪", "申耽", "陈到", "霍峻", "糜芳", "周鲂", "周泰",
            "薛综", "张昭", "庞柔", "崔琰", "韩猛", "崔谅", "王允", "任峻", "辛毗", "马延",
            "鄂焕", "徐庶", "牛金", "郭嘉", "魏延", "苏飞", "留平", "周瑜", "朱恒", "马超",
            "庞德", "韩德", "纪灵", "辛评", "刘虞", "李严", "尹赏", "张严", "王粲", "张辽",
            "蒋干", "朱灵", "黄忠", "徐盛", "鲁肃", "蒋钦", "王平", "张翼", "荀攸", "马岱",
            "诸葛亮", "司马懿", "董袭", "诸葛瑾", "金环三结", "荀谌", "吕翔", "郭淮", "全琮", "孟获",
            "丁奉", "马铁", "蒋义渠", "王忠", "马遵", "费祎", "邓芝", "李异", "夏侯楙", "杨修",
            "庞统", "马良", "马谡", "孟优", "杨仪", "高翔", "朱褒", "陈琳", "公孙瓒", "马休",
            "孙权", "顾雍", "阿会喃", "关平", "凌统", "刘晔", "蒋琬", "兀突骨", "公孙渊", "刘封",
            "孙诩", "贾范", "吕蒙", "曹真", "雅丹", "孙礼", "王双", "陆逊", "步骘", "曹休",
            "曹丕", "张苞", "曹彰", "夏侯兰", "曹植", "关兴", "曹熊", "关索", "司马师", "夏侯霸",
            "邓艾", "司马昭", "钟会", "姜维", "曹睿", "诸葛瞻", "诸葛恪", "徐晃"};
    /**
     * As with generalNames, index 0 holds an empty entry, so city numbers start at 1.
     */
    public static final String[] cityNames = {"",
            "敦煌", "云南", "凉州", "成都", "天水", "下邳", "建宁", "江州", "汉中",
            "长安", "上庸", "武陵", "洛阳", "荆州", "江陵", "桂阳", "并州", "长沙",
            "陈留", "冀州", "江夏", "幽州", "豫州", "豫章", "兖州", "淮南", "庐江",
            "渤海", "辽东", "徐州", "扬州", "青州", "山越", "广陵", "会稽", "\u8351\u5dde"};
    /**
     * A fixed grid of six categories with four actions each; the first index picks the category
     * row and the second picks the action within it. For example, actionsByCategory[2][1] is "劝商".
     */
    public static final String[][] actionsByCategory = {
            {"移动", "战争", "征兵", "输送"},
            {"搜索", "登用", "奖赏", "任命"},
            {"开垦", "劝商", "治水", "巡查"},
            {"同盟", "离间", "招揽", "情报"},
            {"金粮", "武器", "学院", "医馆"},
            {"存储", "读取", "环境", "退出"}};
    /**
     * Holds five results, ordered from nothing found to finding a treasure; the money and grain
     * entries carry no amount, so that is appended elsewhere.
     */
    public static final String[] randomEventMessages = {
            "一无所获!",
            "征得粮草:",
            "获得黄金",
            "偶遇贤才",
            "寻得宝物."
    };
    /**
     * Rows are jagged: row 3 has eight messages while every other row has five. Rows 0 and 1 pad
     * their last two slots with empty strings, so bound any index by the row's own length.
     */
    public static final String[][] actionResultMessages = {
            { "末将即刻出发!", "无目标城池!", "誓死拿下敌军城池!", "", "" },
            { "成功停战", "停战失败", "金钱不足", "", "" },
            { "登用成功", "登用失败", "武将的忠诚度提高!", " 吾誓与此城同命!", "此城乃君主治所!" },
            { "本城农业水平提高了", "本城商业水平提高了", "此城田土广辟", "本城抗灾能力提高了", "城市秩序更加稳定人口增加了", "此城人民丰赡", "此城无惧水旱", "此城户口殷盛"},
            { "交易成功", "成功购得武器", "马匹", "武将智力得到提高", "体力恢复了" },
            { "离间失败", "离间成功", "招揽失败", "招揽成功", "破坏" }
    };
    /**
     * Sixteen tactic names, whose order matches the sixteen entries of unitDescriptions.
     */
    public static final String[] tacticNames = {
         "火计",
         "陷阱",
         "虚兵",
         "要击",
         "乱水",
         "劫粮",
         "共杀",
         "伪击转杀",
         "烧粮",
         "落石",
         "连环",
         "伏兵",
         "水攻",
         "连弩",
         "劫火",
         "奇门遁甲",
     };
    /**
     * Five orders a commanded army can receive; index 4 is the one for using a tactic.
     */
    public static final String[] armyOrders = {
           "前进",
           "待机",
           "撤退",
           "包围",
           "计策",
     };
    /**
     * Index 0 is empty, so the three troop kinds sit at indices 1 to 3.
     */
    public static final String[] troopTypes = {
       "",
       "平军",
       "水军",
       "山军",
    };
    /**
     * Two entries: index 0 is left and index 1 is right.
     */
    public static final String[] sideDirections = {
        "左",
        "右",
    };
    /**
     * Two entries: index 0 is up and index 1 is down.
     */
    public static final String[] verticalDirections = {
     "上",
     "下",
    };
    /**
     * Index 0 is the unification (victory) text and index 1 the elimination text; both begin with
     * a space.
     */
    public static String[] endingMessages = {
    " 经过多年征战,终于实现了宇内混一!", " 势力被消灭了,全国局势仍处于混乱之中..."
    };
    /**
     * Six skill names whose order matches tacticDescriptions, which gives each one's effect and
     * point cost.
     */
    public static final String[] skillNames = {
        "咒缚",
        "挑战",
        "连弩",
        "呐喊",
        "火矢",
        "爆炎",
     };
    /**
     * Six short display marks, some of them a single space.
     */
    public static final String[] skillGlyphs = {
        " ",
        "咒",
        " ",
        "弩",
        "士",
        "火",
     };
    /**
     * Index 0 is empty; odd indices report what happened to the enemy general and the following
     * even index reports the same outcome for one's own general. For example, 3 is capturing the
     * enemy and 4 is being captured.
     */
    public static final String[] battleOutcomeMessages = {
     "",
     "击毙敌将!",
     "我方武将阵亡!",
     "擒获敌将!",
     "我方武将被俘!",
     "敌将逃窜!",
     "我方武将已撤退!",
    };
    /**
     * Three settings; the first two take an onOffLabels value and the third takes a levelLabels
     * value.
     */
    public static final String[] audioOptionNames = {
                "音乐",
                "音效",
                "音量",
         };
    /**
     * Index 0 means on and index 1 means off.
     */
    public static final String[] onOffLabels = {
                 "开启",
                 "关闭",
          };
    /**
     * Five levels in ascending order, from weakest at index 0 to strongest at index 4.
     */
    public static final String[] levelLabels = {
                  "微",
                  "低",
                  "中",
                  "高",
                  "强",
           };
    /**
     * Entry i gives the terrain condition and the mobility cost for tacticNames[i]. For example,
     * index 4 (乱水) only works on an enemy in water and costs 7 mobility.
     */
    public static final String[] unitDescriptions = {
                  "用于平原、树林的敌军。需机动力：6",
                  "用于山地、树林的敌军，减少敌将的体力。需机动力：5",
                  "用于山地、树林的敌军，限制敌军移动。需机动力：4",
                  "用于山地、树林的敌军，杀伤敌兵。需机动力：6",
                  "用于水中的敌军。需机动力：7",
                  "用于2格距离内平原、山地、树林、村庄中的敌军主将，劫获敌军粮食。需机动力：8",
                  "用于2格距离内山地中的敌军，且敌军相邻。需机动力：8",
                  "用于城中的敌军，且我军与城池相邻。需机动力：8",
                  "用于2格距离内森林中的敌军主将，烧毁敌军粮草。需机动力：10",
                  "我军在山地或城中，用于范围2格之内的敌军，且敌军不是在城中。杀伤敌兵，减少敌将体力。需机动力：10",
                  "用于水中的敌军，而且敌军相邻。限制该敌军和周围敌军的行动。需机动力：10",
                  "我军在山地或森林中，用于范围2格之内的非城中的敌军，成功后对敌军造成重大伤害，且敌军一日内无法行动。需机动力：10",
                  "用于范围3格内水中的敌军，而且至少有1支敌军与该敌军相邻。对该敌军及周围敌军造成重大伤害。需机动力：12",
                  "我军在城中或山地，用于范围2格之内的敌军，且敌军不是在城中，对敌军造成大伤害。需机动力：10",
                  "用于范围3格之内树林中的敌军，而且至少有两支敌军与该敌军相邻。对该敌军及周围敌军造成重大伤害。需机动力：12",
                  "用于森林、山地，施用此计,我军自损100兵,但如果敌军进入此地,则10日内无法行动且每日损失一定的士兵.需机动力:10",
     };
    /**
     * Entry i describes skillNames[i] and ends with its point cost. For example, index 1 (挑战)
     * costs 2 points and index 5 (爆炎) costs 12 and needs more than 500 troops.
     */
    public static final String[] tacticDescriptions = {
                   "限制敌将行动.耗费5个计策点",
                   "向敌将发出单挑邀请.耗费2个计策点",
                   "箭手射程增加.耗费7个计策点",
                   "全军攻击力增加.耗费8个计策点",
                   "箭手攻击力大大增加.耗费10个计策点",
                   "我方兵力大于500.利用火器攻击敌军.耗费12个计策点",
            };
    /**
     * Five item rewards, each a ready-made sentence naming the item and its kind.
     */
    public static final String[] itemRewardMessages = {
                   "获得兵器 青釭剑",
                   "获得防具 龙鳞宝铠",
                   "获得兵器 倚天剑",
                   "获得兵器 七星剑",
                   "获得兵器 龙牙刀",
            };
    // 前六项为我方行动的提示，后六项为敌方行动的提示
    public static String[] battleActionMessages = {"攻击敌方中...","成功招降!","招降失败!","自军成功撤离!","撤退失败...","我方投降!",
            "敌方武将攻击中....","成功招降!","招降失败!","敌方武将逃窜!","敌方遁逃失败!","敌方武将归降!"};
    /**
     * Seven rows of aspects, each ordered from the worst state to the best, but with different
     * lengths (7, 7, 5, 6, 7, 6, 6). A level index must therefore be clamped to its own row; for
     * example, index 6 exists in row 0 but not in row 2.
     */
    public static String[][] nationalStatusDescriptions = {
          {
           "极度贫瘠的土地, 根本无法生产出粮食,饿殍遍野,百姓苦不堪言",
           "土地资源非常匮乏,粮食收成非常低下,各地百姓饿死现象时有发生,无法继续生活下去",
           "农业发展较为落后,粮食产量仍无法满足百姓的生活,各地田里,地里一片菜色",
           "随着农业地逐步发展,粮食产量基本达到了百姓生活地需求",
           "随着土地地不断开发,粮食产量已较为富裕,百姓吃饭问题已完全解决了",
           "新的农业工具地不断出现,在土地作业中的逐渐普及,各地粮食已极为充裕",
           "农业发展空前,粮食年年丰产,人民衣食无忧"
                  },
          {
                  "极度落后的商业,人们最基本的物品交换都无法进行.国家贫苦不堪",
                  "商业资源非常贫乏,人们无法得到最基本的生活用品,生活非常艰辛",
                  "商业发展仍较为落后,商务活动较少, 百姓生活水平非常低下",
                  "随着商业地逐步发展,商务活动基本达到了百姓生活地需求",
                  "随着官府的不断重视,商业发展已较为发达,国家经济状况有了很大改善",
                  "与外国的经济往来,使得国家商务发展极度发达,百姓生活在了一个富裕的国家中",
                  "国家的经济发展举世罕见, 新的领域的经济往来不断增强本国的经济实力"
                  },
            {
             "瘟疫,蝗虫,旱涝,各种灾害遍地,民不聊生",
             "瘟疫等这种灾害仍时有发生,百姓灾难深重",
             "由于新国家官府的一定重视,灾害在一定程度上得到了遏制",
             "经过官府的不断努力,灾害防御措施逐渐实施,百姓基本远离了灾害痛苦",
             "大坝建成,各种治理灾害措施井然有序,百姓再无灾害之忧"
             },
            {
             "经过多年的战争,各地一片荒芜,各城市人丁稀少,百里难见一人",
             "战后恢复仍没有足够的进行,各城市劳动力资源仍稍显不足",
             "战争的硝烟逐渐远去,各城市人口资源已完全满足了劳动的需求",
             "国家开始重视了城市的建设,城市规模发展稳定,大型城市逐步兴起",
             "经过国家多方面努力,城市向都市化发展开始,各城市欣欣向荣",
             "各地发展平衡,都市化发展完成,国家发展空前,百姓安居乐业"
                        },
            {
             "部下野心勃勃,叛变,反乱事件层出不穷,国家马上将被颠覆",
             "属下人心浮动,流言四起,某些武将的叛乱似乎已在眼前",
             "大多武将忠于君主,但奸臣当道,叛变的种子仍远未消失",
             "君主赏罚分明,恩威并施,下属武将对国家较为忠诚",
             "君主善于御人之道, 武将们对君主, 国家忠心耿耿",
             "以恩义著称的新君主,得到了属下誓死效忠,各武将绝无二心",
             "经过多年的同生共死,臣僚们用鲜血来发誓,子子孙孙誓死效忠君主"
                    },
            {
            "新国家的所作所为,百姓深恶痛疾,各地烽烟四起,起义遍地,无法控制",
            "新国家并没有实施仁政,百姓对新国家非常不满, 起义的种子四处萌发",
            "新国家的仁政思想逐渐传播,逐渐使得百姓对新的国家基本上认可了",
            "君主一向以仁政而闻名,国家建立以来,得到了各地百姓的支持和欢迎",
            "君主贤名远播,管理国家政策得当,施以百姓的仁政深入人心",
            "全国百姓坚决拥护新的国家,君主已成为大众的偶像,和精神砥柱"
                },
            {"多年战争造成国家兵甲极度不足,远远无法抵御外敌侵略,随时有灭国危险",
            "战后兵甲仍然不足,无法抵御匈奴等外敌的大规模进攻,国家岌岌可危",
            "匈奴,外族虎视耽耽,全部兵丁已派往前线,与强大的敌人达成微弱的军事平衡",
            "在战争积累了足够军事经验,国家军事实力稳定,在随后的战争中数次战败外侵略者",
            "武器,阵法的更新,将领的培养,使得军事实力强大,征服了许多周围的小国家",
            "军事实力空前,对周边国家形成了强大的震慑作用.各国纷纷遣使进贡,从此强大的帝国已经产生",
            }

           };
    /**
     * Single prompts and warnings shown as they stand; unlike most arrays here, these fields are
     * not final.
     */
    public static String cannotSurrenderMessage = "君主不能投降!";
    public static String selectSuccessorPrompt = "请选择继位君主";
    public static String selectRecruitPrompt = "请选择登用武将";
    public static String selectCustomGeneralPrompt =  "选择自建武将";
    public static String appointCustomRulerPrompt = "任命自建君主";
    public static String deleteCustomGeneralPrompt = "删除自建武将";
    public static String selectEmptyCityPrompt = "选择一个空城建都";

    /**
     * Three levels in ascending order of difficulty, from index 0 to index 2.
     */
    public static final String[] difficultyLevels = {"初级难度","中级难度","超级难度"};

    // 生成“第N日”形式的日期文本
    public static String formatDay(int day) {
        // The number is appended as decimal text, so a day of 15 gives "第15日"; 0 or a negative
        // value is printed as it is, for example "第-3日".
        return new StringBuffer("第").append(day).append("日").toString();
    }
}
