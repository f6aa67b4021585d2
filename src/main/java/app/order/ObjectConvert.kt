package app.order

/**
 * 转换器
 */
open class ObjectConvert(val key: String) : CellFormatter {
    /**
     * The cast lets the non-null identity lambda accept nullable values unchanged.
     */
    @Suppress("UNCHECKED_CAST")
    var converter: (Any?, Continuation) -> Any? = IDENTITY as (Any?, Continuation) -> Any?
    override fun convert(dataSupply: Continuation): Any? =
        converter.invoke(dataSupply.get(key),dataSupply)

    companion object {
        @JvmField
        val IDENTITY: (Any, Continuation) -> Any = { value, _ -> value }
    }
}
