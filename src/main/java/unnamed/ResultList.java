package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The entries a page lists, from its reply: links ("label>target|...", a target being a page name
 * or a page mode, with "?key=value&..." values to send, or "#rrggbb" for a colour choice), or else
 * results ("recordId>title|...").
 */
final class ResultList {
    final Vector labels = new Vector();
    final Vector targets = new Vector();
    final Vector recordIds = new Vector();

    ResultList(final Hashtable reply) {
        // Links take precedence. Results are read only when there are no links.
        split(reply.get("links"), labels, targets);
        if (targets.isEmpty()) {
            // The argument order is swapped, so a result's title goes to labels and its id to
            // recordIds.
            split(reply.get("results"), recordIds, labels);
        }
    }

    private static void split(final Object list, final Vector before, final Vector after) {
        // A missing list gives no entries.
        final String text = list == null ? "" : list.toString();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('|', start);
            if (end < 0) {
                end = text.length();
            }
            final int mark = text.indexOf('>', start);
            // Each entry needs a '>'. The part before it goes to before.
            before.addElement(text.substring(start, mark));
            after.addElement(text.substring(mark + 1, end));
            // A trailing '|' adds no empty entry.
            start = end + 1;
        }
    }

    String getLink() {
        return targets.isEmpty() ? null : (String) targets.elementAt(0);
    }

    /** Loads link index through the viewer. */
    void load(final int index, final DialogState controller) {
        String target = (String) targets.elementAt(index);
        final int query = target.indexOf('?');
        if (query >= 0) {
            // The query values are added to the shared values, so buildUrl sends them. Example:
            // "p.mobi?id=7" sends id=7 and loads "p.mobi".
            Config.parse(target.substring(query + 1), '&', PageController.viewer.getHashtable());
            target = target.substring(0, query);
        }
        // A target starting with a digit opens that mode without a fetch.
        PageController.viewer.getHashtable().put("next", target);
        new Thread(PageController.viewer).start();
    }
}
