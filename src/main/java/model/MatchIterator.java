/*
 * Walks the successive matches of a Matcher and returns one capture group per match. hasNext
 * performs the find and caches its outcome until next consumes it.
 */
package model;

public final class MatchIterator implements java.util.Iterator<String> {
    final java.util.regex.Matcher matcher;
    final int group;
    private boolean checked;
    private boolean found;

    MatchIterator(final java.util.regex.Matcher matcher, final int group) {
        this.matcher = matcher;
        this.group = group;
    }

    @Override
    public boolean hasNext() {
        if (!checked) {
            found = matcher.find();
            checked = true;
        }
        return found;
    }

    @Override
    public String next() {
        // next does not call find itself, so calling it twice without hasNext between returns the
        // same match's group again.
        checked = false;
        final String text = matcher.group(group);
        // An optional group that did not take part in the match yields null, which becomes an
        // empty string.
        return text == null ? "" : text;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
