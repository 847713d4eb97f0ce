/*
 * Plain JUnit tests of Utils' file and version helpers, with no Robolectric. compareVersion
 * compares part by part as numbers and returns true when the first version is equal or newer.
 * getFileDirByUrl turns a URL's folder into a relative path. copyFolder merges a tree over an
 * existing one, keeping files that are only in the target and returning false if the source is
 * missing or a file cannot be written. deleteDirectory removes a whole tree and returns false when
 * there is nothing to delete.
 */
package sh.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;

public class UtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void compareVersionIsNumericAndPartByPart() {
        // Equal versions count as true.
        assertTrue(Utils.compareVersion("1.2.3", "1.2.3"));
        assertTrue(Utils.compareVersion("2.0.0", "1.9.9"));
        assertFalse(Utils.compareVersion("1.9.9", "2.0.0"));
        // The parts are compared as numbers, so 10 beats 9 even though "1" sorts before "9" as
        // text.
        assertTrue(Utils.compareVersion("1.10.0", "1.9.9"));
        assertFalse(Utils.compareVersion("1.9.9", "1.10.0"));
        assertTrue(Utils.compareVersion("1.2.10", "1.2.9"));
        assertFalse(Utils.compareVersion("1.2.9", "1.2.10"));
    }

    @Test
    public void getFileDirByUrlKeepsTheFolderWithoutSchemeAndColons() {
        // "://" becomes "/", the port's colon becomes "#0A", and the file name is dropped, leaving
        // a trailing slash.
        assertEquals("http/127.0.0.1#0A8080/a/b/", Utils.getFileDirByUrl("http://127.0.0.1:8080/a/b/index.html"));
    }

    @Test
    public void copyFolderCopiesATreeOverAndDeleteDirectoryRemovesIt() throws Exception {
        File from = tmp.newFolder("from");
        new File(from, "js").mkdirs();
        Files.writeString(new File(from, "index.html").toPath(), "new");
        Files.writeString(new File(from, "js/main.js").toPath(), "main");
        File to = new File(tmp.getRoot(), "to/game");
        to.mkdirs();
        Files.writeString(new File(to, "index.html").toPath(), "old");
        Files.writeString(new File(to, "keep.txt").toPath(), "kept");

        // The copy overwrites index.html, creates js/ and leaves keep.txt alone.
        assertTrue(Utils.copyFolder(from.getPath(), to.getPath()));
        assertEquals("new", Files.readString(new File(to, "index.html").toPath()));
        assertEquals("main", Files.readString(new File(to, "js/main.js").toPath()));
        assertEquals("kept", Files.readString(new File(to, "keep.txt").toPath()));
        assertFalse(Utils.copyFolder(new File(tmp.getRoot(), "missing").getPath(), to.getPath()));
        new File(to, "js/main.js").delete();
        // A directory where js/main.js must be written makes the copy fail.
        new File(to, "js/main.js/old").mkdirs();
        assertFalse(Utils.copyFolder(from.getPath(), to.getPath()));

        assertTrue(Utils.deleteDirectory(to.getParent()));
        assertFalse(new File(to.getParent()).exists());
        // A tree that is already gone gives false.
        assertFalse(Utils.deleteDirectory(to.getParent()));
    }
}
