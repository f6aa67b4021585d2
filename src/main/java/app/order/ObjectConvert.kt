/*
 * ObjectConvert reads the value under key from a DataSupply and passes it, together with the
 * supply, through converter, which returns it unchanged by default.
 */
package app.order

/**
 * 转换器
 */
open class ObjectConvert(val key: String) : CellFormatter {
    @Suppress("UNCHECKED_CAST")
    var converter: (Any?, DataSupply) -> Any? = IDENTITY as (Any?, DataSupply) -> Any?
    override fun convert(dataSupply: DataSupply): Any? =
        converter.invoke(dataSupply.get(key),dataSupply)

    companion object {
        @JvmField
        val IDENTITY: (Any, DataSupply) -> Any = { value, _ -> value }
    }
}
