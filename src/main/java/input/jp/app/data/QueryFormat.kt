/*
 * Maps raw query keys to display labels, decides which keys to hide or highlight, and renders
 * cards of key/value pairs as plain text. Every check first normalizes the key the same way, by
 * lowercasing it and dropping underscores, so "Part_Number" and "partNumber" both match
 * "partnumber". cardsToText drops hidden keys and labels the rest through prettyKey.
 * isHighlightKey also goes through prettyKey, so it compares labels rather than raw keys.
 */
package input.jp.app.data

/**
 * Turns query result rows (key/value pairs) into readable cards.
 * Pure logic, no Android types.
 */
object QueryFormat {

    fun prettyKey(key: String): String {
        // Matching uses the normalized key, but an unknown key falls through unchanged, with its
        // original casing and underscores. Several aliases share one label: "cc" and
        // "displacement" both become the same label, and "Model_Year" normalizes to "modelyear"
        // and lands on the year label.
        return when (key.lowercase().replace("_", "")) {
            "vin", "fullvin" -> "车架号"
            "partnumber" -> "配件号"
            "partnumberoriginal" -> "原始编号"
            "name", "partname", "partnamezh" -> "配件名称"
            "brand", "brandnamezh" -> "品牌"
            "epczh", "epccn" -> "适用品牌"
            "modelnamezh", "modelname" -> "车型"
            "year", "modelyear", "modelyearfromvin" -> "年款"
            "salesnamezh", "salesname" -> "销售车型"
            "seriesname", "series" -> "车系"
            "remarkzh", "remark" -> "备注"
            "attributezh" -> "属性"
            "groupname" -> "分组"
            "gearboxtype" -> "变速箱"
            "builddate" -> "生产日期"
            "oeinterchangerecords" -> "原厂互换数"
            "factory", "manufacturers" -> "厂家"
            "factoryinterchangerecords" -> "品牌互换数"
            "partimg" -> "配件图"
            "interchangetype" -> "互换类型"
            "replacementpartnumberoriginal" -> "替换号原格式"
            "datebegin" -> "投产日期"
            "madeincn" -> "产地"
            "transmission" -> "变速器"
            "gearnum" -> "挡位数"
            "totalrecords" -> "总记录数"
            "cc" -> "排量"
            "gonggaono" -> "公告号"
            "chassiscode" -> "底盘代号"
            "salesversion" -> "销售版本"
            "isoeinterchange" -> "原厂互换"
            "displacement" -> "排量"
            "replacementpartnumber" -> "替换配件号"
            "fueltype" -> "燃料类型"
            "guidingprice" -> "指导价"
            "dateend" -> "停产日期"
            "bodytype" -> "车身结构"
            "enginemodel" -> "发动机型号"
            "engineno" -> "发动机号"
            "doornum" -> "车门数"
            "seatnum" -> "座位数"
            "imageaddress" -> "配件图"
            "groupid" -> "分组号"
            "airintake" -> "进气形式"
            "drivingmode" -> "驱动方式"
            "maxpower" -> "最大功率"
            "effluentstandard" -> "排放标准"
            "similaritydegree" -> "相似度"
            "price", "partprice" -> "参考价"
            else -> key
        }
    }

    /**
     * Keys ending in "en" (English variants) and a fixed set of internal fields
     * are hidden from the cards.
     */
    fun isHiddenKey(key: String): Boolean {
        val k = key.lowercase().replace("_", "")
        // && binds tighter than ||, so the `!= "en"` guard applies only to the suffix test.
        // "brand_en" becomes "branden" and is hidden, while a bare "en" is hidden only if it is in
        // the set. Any normalized key ending in "en" is hidden, whatever its meaning. "groupid" is
        // hidden here even though prettyKey gives it a label.
        return k.endsWith("en") && k != "en" ||
            k in setOf(
                "groupid", "epcid", "ecpid", "epc", "urlmake", "partid",
                "distance", "gonggaonomatchingtype", "cancellationdateofoldpart",
                "msg", "replacementpartid", "totalmodelliststdrecords",
                "matchingmode", "modelcomparisoninautohome", "mymodelstdid", "autohomeid"
            )
    }

    /** Whether the key's readable label is one of the highlighted fields. */
    fun isHighlightKey(key: String): Boolean {
        // The comparison runs on the label, so any alias counts: "full_vin" maps to the VIN label
        // and is highlighted. An unmapped key whose raw text already equals one of these labels
        // also matches, because prettyKey returns it unchanged.
        val label = prettyKey(key)
        return label in setOf("车架号", "配件号", "品牌", "车型", "配件名称", "替换配件号")
    }

    /** Plain-text rendering (one card per position, blank line between cards). */
    fun cardsToText(cards: List<List<Pair<String, String>>>): String =
        cards.joinToString("\n\n") { card ->
            card.filter { !isHiddenKey(it.first) }
                .joinToString("\n") { (k, v) -> "${prettyKey(k)}：$v" }
        }
}
