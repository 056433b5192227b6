package com.elvedor.android.usercenter

/**
 * The choices the profile's pickers offer: gender (its text and the code v1/modify/base takes,
 * in the same order), height and weight.
 */
val GENDER_SAMPLE = arrayOf("男", "女")
val GENDER_SAMPLE_PARAM = arrayOf("1", "2")
val HEIGHT_SAMPLE = Array(81) { "${140 + it}cm" }
val WEIGHT_SAMPLE = Array(116) { "${35 + it}kg" }

/**
 * The choices of the profile's education, career and salary pickers; the chosen text is what is
 * saved.
 */
object IncSampleData {
    val EDUCATION_SAMPLE = arrayOf("初中及以下", "高中", "中专", "大专", "本科", "硕士", "博士")
    val CAREER_SAMPLE = arrayOf(
        "学生", "IT/互联网", "金融", "教育", "医疗", "制造业", "服务业", "销售", "设计",
        "传媒", "公务员", "自由职业", "其他"
    )
    val SALARY_SAMPLE = arrayOf("3000以下", "3000-5000", "5000-8000", "8000-12000", "12000-20000", "20000以上")
}
