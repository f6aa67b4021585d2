/*
 * Wraps a Matcher and a group index as an Iterable that yields that group from each successive
 * match.
 */
package model;

public final class MatchIterable implements Iterable<String> {
    final java.util.regex.Matcher matcher;
    final int group;

    MatchIterable(final java.util.regex.Matcher matcher, final int group) {
        this.matcher = matcher;
        this.group = group;
    }

    @Override
    public java.util.Iterator<String> iterator() {
        // Every iterator shares the one matcher, so a second iteration continues where the first
        // stopped instead of restarting.
        return new MatchIterator(matcher, group);
    }
}
