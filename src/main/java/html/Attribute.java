/*
 * Writes a space, its name, then =" with any content and a closing quote, yielding an empty quoted
 * value when content is null.
 */
package html;

import org.jetbrains.annotations.NotNull;

public class Attribute extends Tag2 {

    public Attribute(@NotNull String name) {
        // The flag value 2 routes through the marker constructor, which forces content to null.
        super(name, null, 2, null);
    }

    @Override
    public void writeTo(@NotNull StringBuilder sb) {
        sb.append(' ');
        sb.append(getTagName());
        sb.append("=\"");
        Writable content = getContent();
        if (content != null) {
            content.writeTo(sb);
        }
        sb.append('\"');
    }

}
