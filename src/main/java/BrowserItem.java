/**
 * One browser list entry: a displayed name, a path, and a type code, where 1 marks the up entry.
 */
public final class BrowserItem {
    Text name;
    Text path;
    char type;
}
