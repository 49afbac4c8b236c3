/*
 * Checks FileSet selection. With no patterns, everything is selected except files that end in
 * either of the two given suffixes. Include and exclude globs are matched against the path below
 * the base, and directories are kept unless an exclude matches them.
 */
package solrafen.frameworks.browse;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FileSetTest
{
    @Test
    void nullPatternsSelectEverythingButTransferLeftovers()
    {
        FileSet all = new FileSet(null, null, null, null, null);
        assertTrue(all.isSelected("/a/b.txt", false));
        FileSet set = new FileSet(null, null, ".partial", ".aspx", null);
        assertFalse(set.isSelected("/a/b.txt.partial", false));
        assertFalse(set.isSelected("/a/b.txt.aspx", false));
        // A suffix counts only at the end of the name, and a directory that ends in it is still
        // selected.
        assertTrue(set.isSelected("/a/b.partial.txt", false));
        assertTrue(set.isSelected("/a/dir.partial", true));
    }

    @Test
    void includeAndExcludeGlobs()
    {
        FileSet set = new FileSet(new String[] {"*.txt", "docs/**/*.md"}, new String[] {"tmp*", "docs/old/**"},
                                  null, null, "/base/");
        assertTrue(set.isSelected("/base/x/y.txt", false));
        assertFalse(set.isSelected("/base/x/y.txt.gz", false));
        assertTrue(set.isSelected("/base/docs/a/b/c.md", false));
        assertFalse(set.isSelected("/base/c.md", false));
        assertFalse(set.isSelected("/base/docs/old/a/c.md", false));
        assertFalse(set.isSelected("/base/tmp1.txt", false));
        assertFalse(set.isSelected("/base/tmpdir", true));
        // "src" matches no include glob yet is selected, so includes do not filter directories.
        assertTrue(set.isSelected("/base/src", true));
        // With no base the path is matched as given, and "?" stands for exactly one character.
        assertTrue(new FileSet(new String[] {"?.txt"}, null, null, null, null).isSelected("a.txt", false));
        assertFalse(new FileSet(new String[] {"?.txt"}, null, null, null, null).isSelected("ab.txt", false));
    }
}
