package model;

public final class MatchIterator implements java.util.Iterator<String> {
    final java.util.regex.Matcher matcher;
    final int group;

    MatchIterator(final java.util.regex.Matcher matcher, final int group) {
        this.matcher = matcher;
        this.group = group;
    }

    @Override
    public boolean hasNext() {
        return matcher.find();
    }

    @Override
    public String next() {
        final String text = matcher.group(group);
        return text == null ? "" : text;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
