/*
 * Parses a formula text into a tree of expression nodes and evaluates it. nextToken reads one
 * token at position and moves position past it. parse then hands each token to the current node's
 * visit, and the node that visit returns becomes the one the next token joins. root climbs the
 * parent links to reach the top. Text inside brackets becomes a GroupNode that parses its own
 * inner text, and names in square or full-width brackets are resolved through convert, with their
 * keys gathered in variables. Parsing happens once: later calls find position at the end and reuse
 * the tree already built.
 */
package app.bill

/**
 * Des: 表达式解析
 */
class FormulaParser(
    private val input: String,
    private val convert: SettingsProvider
) : ExprOperand {

    /**
     * Cursor into input; only nextToken and the readers it calls move it forward.
     */
    private var position = 0
    private val length: Int = input.length
    /**
     * Running count passed to getSetting, so each bracketed name gets the next number in reading
     * order, starting at 0.
     */
    private var nameIndex = 0
    private val variables = mutableSetOf<String>()
    /**
     * The node the last visit returned, which need not be the top of the tree.
     */
    private lateinit var current: ExprNode

    /**
     * Parses if needed, then follows parent links up, because after the last visit current may be
     * a child node.
     */
    private fun root(): ExprNode {
        parse()
        while (current.getParent() != null) {
            current = current.getParent()!!
        }
        return current
    }

    private fun nextToken(): ExprNode? {
        while (position < length) {
            val ch = input[position]
            when {
                ch.isDigit() -> {
                    val string = readNumber()
                    position += string.length
                    // Example: "12" matches the int pattern and becomes a Long, while "12.5"
                    // becomes a Double.
                    return if (NumberMatchers.getIntPattern().matches(string)) {
                        NumberNode(string.toLong())
                    } else {
                        NumberNode(string.toDouble())
                    }
                }

                ch.isWhitespace() -> position++
                ch == '+' -> {
                    position++
                    return ArithmeticNode(Operator.ADD)
                }

                ch == '-' -> {
                    position++
                    return ArithmeticNode(Operator.MINUS)
                }

                ch == '*' -> {
                    position++
                    return ArithmeticNode(Operator.MULTI)
                }

                ch == '/' -> {
                    position++
                    return ArithmeticNode(Operator.DIV)
                }

                // GroupNode parses the inner text itself; its variables are merged here so
                // getVariables also sees names inside nested groups.
                ch == '(' -> {
                    position++
                    val groupNode = GroupNode(readUntil('(', ')'), convert, '(', ')')
                    variables.addAll(groupNode.variables)
                    return groupNode
                }

                ch == '{' -> {
                    position++
                    val groupNode = GroupNode(readUntil('{', '}'), convert, '{', '}')
                    variables.addAll(groupNode.variables)
                    return groupNode
                }

                ch == '[' -> {
                    position++
                    val symbol = readUntil('[', ']')
                    // The symbol is the text between the brackets; getSetting turns it into a key
                    // and an int, both passed to ConvertNode.
                    val kv = convert.getSetting(symbol, nameIndex++)
                    val key = kv.first as String
                    val value = kv.second as Int
                    variables.add(key)
                    return ConvertNode(key, value, convert)
                }

                ch == '【' -> {
                    position++
                    val symbol = readUntil('【', '】')
                    val kv = convert.getSetting(symbol, nameIndex++)
                    val key = kv.first as String
                    val value = kv.second as Int
                    variables.add(key)
                    return ConvertNode(key, value, convert)
                }

                // Because begin and end are the same char, the first closing quote ends the
                // string, so quotes cannot nest.
                ch == '\"' -> {
                    position++
                    return StringNode(readUntil('\"', '\"'))
                }

                ch == '\'' -> {
                    position++
                    return StringNode(readUntil('\'', '\''))
                }

                // Only "==" is accepted; a single '=' followed by anything else throws.
                ch == '=' -> {
                    position++
                    if (input[position++] != '=') {
                        throw IllegalAccessException("错误的表达式$input")
                    }
                    return EqualityNode(Operator.EQUAL)
                }

                // Without a following '=', position already points past '!', so the next token
                // starts right after it.
                ch == '!' -> return if (input[++position] == '=') {
                    position++
                    EqualityNode(Operator.UNEQUAL)
                } else NotNode()

                ch == '>' -> return if (input[++position] == '=') {
                    position++
                    ComparisonNode(Operator.BE)
                } else ComparisonNode(Operator.BT)

                ch == '<' -> return if (input[++position] == '=') {
                    position++
                    ComparisonNode(Operator.LE)
                } else ComparisonNode(Operator.LT)

                // A single or a doubled '&' or '|' gives the same node.
                ch == '&' -> {
                    if (input[++position] == '&') {
                        position++
                    }
                    return AndNode()
                }

                ch == '|' -> {
                    if (input[++position] == '|') {
                        position++
                    }
                    return OrNode()
                }

                else -> return readWord()
            }
        }
        return null
    }

    private fun parse() {
        if (isEnd()) {
            return
        }
        current = nextToken() ?: throw IllegalArgumentException("表达式错误")
        var next = nextToken()
        while (next != null) {
            // visit returns the node the next token should join, such as an operator that takes
            // the previous number as its operand.
            current = current.visit(next)
            next = nextToken()
        }
    }

    // 读取到与 begin 配对的 end 为止, 返回中间的内容
    private fun readUntil(begin: Char, end: Char): String {
        val start = position
        var count = 1
        // count starts at 1 for the opening char already passed. Example: after '(' in "(a(b)c)",
        // count goes 1, 2, 1, 0 and the result is "a(b)c", without the closing char.
        while (position < length && count != 0) {
            val t = input[position++]
            if (t == end) {
                count--
            } else if (t == begin) {
                count++
            }
        }
        if (count != 0) {
            throw IllegalArgumentException("表达式错误")
        }
        return input.substring(start, position - 1)
    }

    private fun readWord(): ExprNode? {
        // Reads a run of lowercase letters; a token starting with any other char gives an empty
        // word, which throws.
        val start = position
        while (position < length && input[position] in 'a'..'z') {
            position++
        }
        val word = input.substring(start, position)
        return when (word) {
            "if", "case" -> {
                val ifNode = IfNode()
                // Each branch is exactly one token, so a condition, then part or else part longer
                // than one token needs brackets; a token that is not there is simply not visited.
                nextToken()?.let { ifNode.visit(it) }
                nextToken()?.let { ifNode.visit(it) }
                nextToken()?.let { ifNode.visit(it) }
                ifNode
            }

            "else", "default" -> nextToken() as ExprNode
            "true" -> NumberMatchers.getSignedFormat()
            "false" -> NumberMatchers.getUnsignedFormat()
            else -> throw IllegalArgumentException("表达式错误$word")
        }
    }

    private fun readNumber(): String {
        val matcher = NumberMatchers.getFloatPattern()
        return matcher.find(input, position)!!.value
    }

    private fun isEnd(): Boolean {
        return position >= length
    }

    override fun reverse(node: Any?, key: String): Any? {
        return root().reverse(node, key)
    }

    override fun countVariable(key: String): Int {
        return root().countVariable(key)
    }

    /**
     * Parses only when not yet at the end, so every variable, nested ones included, is collected
     * before the set is returned.
     */
    fun getVariables(): Set<String> {
        if (!isEnd()) {
            parse()
        }
        return variables
    }

    public override fun evaluate(): Any? {
        return root().evaluate()
    }

    override fun toString(): String {
        return root().toString()
    }
}
