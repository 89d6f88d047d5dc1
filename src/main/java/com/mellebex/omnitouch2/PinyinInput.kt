/*
 * Converts Chinese text to space-separated toneless pinyin by looking up each character in a fixed
 * table of common characters; any character not in the table, including ASCII, is dropped.
 */
package com.mellebex.omnitouch2

/**
 * 简易拼音转换器
 *
 * 将中文关键词转成拼音字母串，基于一张覆盖日常高频汉字的常量表。
 */
object PinyinInput {

    /** 高频汉字 -> 拼音全拼（小写无音调） */
    private val map: Map<Char, String> = mapOf(
        '天' to "tian", '气' to "qi", '搜' to "sou", '索' to "suo",
        '微' to "wei", '信' to "xin", '百' to "bai", '度' to "du",
        '网' to "wang", '新' to "xin", '闻' to "wen", '热' to "re",
        '点' to "dian", '视' to "shi", '频' to "pin", '音' to "yin",
        '乐' to "yue", '地' to "di", '图' to "tu", '预' to "yu",
        '报' to "bao", '火' to "huo", '车' to "che", '飞' to "fei",
        '机' to "ji", '酒' to "jiu", '店' to "dian", '美' to "mei",
        '食' to "shi", '外' to "wai", '卖' to "mai", '打' to "da",
        '小' to "xiao", '红' to "hong", '书' to "shu", '抖' to "dou",
        '快' to "kuai", '手' to "shou", '淘' to "tao", '宝' to "bao",
        '京' to "jing", '东' to "dong", '中' to "zhong", '国' to "guo",
        '电' to "dian", '影' to "ying", '游' to "you", '戏' to "xi",
        '购' to "gou", '物' to "wu", '上' to "shang", '海' to "hai",
        '北' to "bei", '深' to "shen", '圳' to "zhen", '广' to "guang",
        '州' to "zhou", '好' to "hao", '的' to "de", '是' to "shi",
        '了' to "le", '我' to "wo",
    )

    /**
     * 将中文字符串转换为空格分隔的拼音字母串。
     * 例如："天气" -> "tian qi"
     *
     * 已知的汉字查表转换，表中没有的字符（包括 ASCII 字符）被丢弃。
     */
    fun toPinyin(text: String): String {
        // Each character maps to its syllable or to an empty string, and the empties are filtered
        // out before joining, so unknown characters leave no extra spaces. For example, "天a气"
        // gives "tian", "", "qi", which becomes "tian qi"; text with no known characters returns
        // an empty string.
        return text.map { map[it] ?: "" }
            .filter { it.isNotEmpty() }
            .joinToString(" ")
    }
}
