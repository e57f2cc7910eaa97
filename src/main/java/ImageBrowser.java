/*
 * Lists JPEG files on the device file system through FileConnection and loads a chosen one into
 * canvas image slot 295, with loadScaled copying it resized into slot 296. In automatic mode
 * (manualBrowse false), the constructor scans every root and its sub folders, collects images into
 * foundImages with their folder as path, and opens the folder holding the most images. In manual
 * mode, the user walks roots and folders: listItems builds the list from the open connection,
 * select and goUp move that connection, and a successful load stores the current and root paths
 * under "MONPATH" for loadSavedPath to restore next time. Several navigation steps close the
 * previous connection before opening the next, and close releases whatever remains open.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageBrowser extends GameBase {
    // values above zero let the folder scan descend into sub folders
    public static int searchDepth = 0;
    /**
     * Static; the constructor sets it to true when searchDepth is -1, and no shown code sets it
     * back to false.
     */
    public static boolean manualBrowse = false;
    /**
     * Each rebuild starts with upItem, so the up entry is first in every list built here.
     */
    private Vector items = null;
    /**
     * URL of the folder the connection points at; in manual mode select appends folder names to
     * it, and loadImage prefixes it to the file name.
     */
    private String currentPath;
    /**
     * In manual mode, the URL of the chosen root or restored base; goUp compares its length with
     * currentPath to tell when the root has been reached.
     */
    private String rootPath;
    /**
     * gameView must already be set when an ImageBrowser is created.
     */
    private Text upLabel = gameView.getText(36);
    /**
     * Bit 1 enables listing JPEG files; the constructor sets it.
     */
    private int flags = 0;
    private FileConnection conn;
    /**
     * The highest count of JPEG files found directly in one folder by scanFolder; bestPath holds
     * that folder.
     */
    private int maxImageCount;
    private int dirCount = 0;
    private String bestPath;
    /**
     * In automatic mode, 0 shows foundImages and 1 shows the folder opened by select;
     * loadSavedPath also sets it to 1.
     */
    private int browseLevel = 0;
    /**
     * Starts with the up entry; scanned images follow, with the file name as name and the folder
     * URL as path.
     */
    private Vector foundImages = new Vector();
    private BrowserItem upItem;

    /**
     * searchMode 1 means no connection is opened at the end; when browseLevel is 0 the parameter
     * is overwritten with 2 or 1.
     */
    public ImageBrowser(int searchMode) {
        this.flags = 1;
        this.browseLevel = 0;
        gameView.restartPending = true;
        this.items = new Vector();
        this.currentPath = "";
        this.upItem = new BrowserItem();
        this.upItem.name = this.upLabel;
        this.upItem.path = this.upLabel;
        this.upItem.type = (char)1;
        this.foundImages.addElement(this.upItem);
        this.items.addElement(this.upItem);
        // Automatic mode always scans one level or more; in manual mode the static value is left
        // as it was.
        if (!manualBrowse) {
            searchDepth = 1;
        }
        Enumeration roots = FileSystemRegistry.listRoots();

        do {
            if (!roots.hasMoreElements()) {
                // The loop exits here once every root has been listed.
                if (searchDepth == -1) {
                    manualBrowse = true;
                }

                if (this.browseLevel == 0) {
                    // rootPath is still null only if no root's scan raised the best count.
                    if (this.rootPath == null) {
                        this.rootPath = new String(this.currentPath);
                    }

                    if (manualBrowse) {
                        this.rootPath = "";
                        this.currentPath = "";
                    } else if (this.maxImageCount > 0 && searchDepth > 0) {
                        this.currentPath = this.bestPath;
                        searchMode = 2;
                    } else {
                        // With no images, or scanning off, no folder is chosen and searchMode 1
                        // skips opening a connection.
                        this.currentPath = "";
                        searchMode = 1;
                    }
                }

                // Runs after the choice above, so in manual mode a saved path replaces it.
                this.loadSavedPath();

                try {
                    if (searchMode != 1) {
                        // Any exception is ignored, leaving conn as loadSavedPath left it,
                        // possibly null.
                        this.conn = (FileConnection)Connector.open(this.currentPath, Connector.READ);
                    }
                } catch (Exception e) {}
                return;
            }

            String root = (String)roots.nextElement();
            BrowserItem rootItem = new BrowserItem();
            rootItem.name = new Text(root);
            rootItem.path = new Text("file:///" + root);
            this.items.addElement(rootItem);
            if (searchDepth > 0) {
                // Comparing counts before and after the scan shows whether this root holds the new
                // best folder; the last root to raise the count becomes rootPath.
                int previousCount = this.maxImageCount;
                this.scanFolder("file:///" + root);
                if (this.maxImageCount > previousCount) {
                    this.rootPath = "file:///" + root;
                }
            }
        } while(true);
    }

    // loads the saved image path
    public final void loadSavedPath() {
        try {
            if (manualBrowse) {
                Text key = new Text("MONPATH");
                if (recordStore.open(key, RecordStoreStream.MODE_READING)) {
                    this.browseLevel = 1;
                    this.currentPath = recordStore.readString().getValue();
                    this.rootPath = recordStore.readString().getValue();
                    recordStore.close();
                    gameView.restartPending = true;
                    this.conn = (FileConnection)Connector.open(this.currentPath, Connector.READ);
                }
            }
        } catch (Exception e) {}
    }

    // scans a folder for jpeg files and remembers the folder holding the most of them
    private void scanFolder(String path) {
        try {
            int imageCount = 0;
            FileConnection folder = (FileConnection)Connector.open(path, Connector.READ);
            Enumeration entries = folder.list();

            while (entries.hasMoreElements()) {
                String entry;
                if ((entry = (String)entries.nextElement()).endsWith("/")) {
                    if (searchDepth <= 0) {
                        return;
                    }

                    // After the recursive call, the folder entry ends in "/", so it fails the
                    // extension test below and is skipped.
                    this.scanFolder(path + entry);
                    ++dirCount;
                }

                // The lower-case comparison counts "PIC.JPG" and "pic.jpeg" alike.
                if (!entry.toLowerCase().endsWith(".jpg") && !entry.toLowerCase().endsWith(".jpeg")) {
                    continue;
                }

                // Counts only this folder's own files, not those in its sub folders.
                ++imageCount;
                boolean found = false;
                Text entryName = new Text(entry);
                for (int i = 0; i < this.foundImages.size(); ++i) {
                    if (((BrowserItem)this.foundImages.elementAt(i)).path.equalsValue(entryName)) {
                        found = true;
                    }
                }

                if (!found) {
                    BrowserItem imageItem = new BrowserItem();
                    imageItem.name = new Text(entry);
                    imageItem.path = new Text(path);
                    this.foundImages.addElement(imageItem);
                }
            }

            // The strict comparison keeps the earlier folder on a tie; for example, A with 5 and
            // then B with 5 leaves bestPath at A.
            if (imageCount > maxImageCount) {
                maxImageCount = imageCount;
                bestPath = path;
            }

            folder.close();
        } catch (Exception e) {}
    }

    /**
     * Returns the list the menu shows. At browse level 0 in automatic mode, this is the
     * foundImages vector itself rather than a copy.
     */
    public final Vector listItems() {
        if (!manualBrowse) {
            try {
                if (this.browseLevel == 0) {
                    return this.foundImages;
                }

                this.items = new Vector();
                this.items.addElement(this.upItem);
                try {
                    // The loop calls nextElement before hasMoreElements, so an empty folder raises
                    // NoSuchElementException on the first pass, and the list returns holding only
                    // the up entry.
                    Enumeration entries = this.conn.list();
                    do {
                        String entry = (String)entries.nextElement();
                        if ((this.flags & 1) != 0 && (entry.toLowerCase().endsWith(".jpg") || entry.toLowerCase().endsWith(".jpeg"))) {
                            BrowserItem imageItem = new BrowserItem();
                            imageItem.name = new Text(entry);
                            // The folder, as for scanned items; loadImage joins it with the name.
                            imageItem.path = new Text(this.conn.getURL());
                            this.items.addElement(imageItem);
                        }
                    } while (entries.hasMoreElements());
                } catch (NoSuchElementException e) {
                    return this.items;
                }
            } catch (Exception e) {}
        } else {
            try {
                // An empty rootPath means the root list is showing; it was built by the
                // constructor or goUp and is returned unchanged.
                if (this.rootPath.length() == 0) {
                    return this.items;
                }

                this.items = new Vector();
                this.items.addElement(this.upItem);
                try {
                    Enumeration entries = this.conn.list();

                    do {
                        String entry;
                        if ((entry = (String)entries.nextElement()).endsWith("/")) {
                            BrowserItem folderItem = new BrowserItem();
                            folderItem.name = new Text(entry);
                            // In manual mode, both folders and files keep the bare entry name as
                            // path; select and loadImage join it with currentPath.
                            folderItem.path = new Text(entry);
                            this.items.addElement(folderItem);
                        }

                        if ((this.flags & 1) != 0 && (entry.toLowerCase().endsWith(".jpg") || entry.toLowerCase().endsWith(".jpeg"))) {
                            BrowserItem imageItem = new BrowserItem();
                            imageItem.name = new Text(entry);
                            imageItem.path = new Text(entry);
                            this.items.addElement(imageItem);
                        }
                    } while(entries.hasMoreElements());
                } catch (NoSuchElementException e) {
                    return this.items;
                } catch (Exception e) {}
            } catch (Exception e) {}
        }

        return this.items;
    }

    public final boolean select(BrowserItem item) {
        if (!manualBrowse) {
            if (item.type != 1) {
                try {
                    // In automatic mode items carry their folder, ending in "/", as the path, and
                    // that folder is opened. Any other path is refused here.
                    if (!item.path.getValue().endsWith("/")) {
                        return false;
                    }

                    gameView.restartPending = true;
                    this.browseLevel = 1;
                    if (this.conn != null) {
                        this.conn.close();
                    }

                    this.conn = (FileConnection)Connector.open(item.path.getValue(), Connector.READ);
                    return true;
                } catch (SecurityException e) {
                    return false;
                } catch (Exception e) {
                    return false;
                }
            } else if (this.browseLevel == 1) {
                return this.goUp();
            } else {
                return false;
            }
        } else if (item.type == 1) {
            return this.goUp();
        } else if (item.path.getValue().startsWith("file:///")) {
            try {
                gameView.restartPending = true;
                if (this.conn != null) {
                    this.conn.close();
                }

                this.conn = (FileConnection)Connector.open(item.path.getValue(), Connector.READ);
                this.currentPath = item.path.getValue();
                this.rootPath = new String(this.currentPath);
                return true;
            } catch (SecurityException e) {
                return false;
            } catch (Exception e) {
                return false;
            }
        } else {
            try {
                if (!item.path.getValue().endsWith("/")) {
                    return false;
                }

                gameView.restartPending = true;
                if (this.conn != null) {
                    this.conn.close();
                }

                this.conn = (FileConnection)Connector.open(this.currentPath.concat(item.path.getValue()), Connector.READ);
                this.currentPath = this.currentPath.concat(item.path.getValue());
                return true;
            } catch (SecurityException e) {
                return false;
            } catch (Exception e) {
                return false;
            }
        }
    }

    /**
     * Automatic mode only leaves the opened folder and reports success. Manual mode returns false
     * at the root list, rebuilds the root list when the path equals the root, and otherwise moves
     * to the parent folder.
     */
    private boolean goUp() {
        if (!manualBrowse) {
            if (this.browseLevel == 1) {
                this.browseLevel = 0;
            }

            return true;
        } else if (this.currentPath.length() == 0) {
            return false;
        } else if (this.currentPath.length() == this.rootPath.length()) {
            this.rootPath = "";
            this.currentPath = "";
            this.items = new Vector();
            this.items.addElement(this.upItem);
            gameView.restartPending = true;
            Enumeration roots = FileSystemRegistry.listRoots();

            while(roots.hasMoreElements()) {
                String root = (String)roots.nextElement();
                BrowserItem rootItem = new BrowserItem();
                rootItem.name = new Text(root);
                rootItem.path = new Text("file:///" + root);
                this.items.addElement(rootItem);
            }
            return true;
        } else {
            String trimmed = this.currentPath.endsWith("/") ? this.currentPath.substring(0, this.currentPath.length() - 1) : this.currentPath;
            this.currentPath = trimmed.substring(0, trimmed.lastIndexOf('/') + 1);

            try {
                gameView.restartPending = true;
                if (this.conn != null) {
                    this.conn.close();
                }

                this.conn = (FileConnection)Connector.open(this.currentPath, Connector.READ);
                return true;
            } catch (Exception e) {
                // Reports success even if the parent folder fails to open.
                return true;
            }
        }
    }

    /**
     * True for the up entry and for names ending in "/"; a null name raises an exception, which
     * yields false.
     */
    public final boolean isNavigable(Text name) {
        try {
            return name.equalsValue(upLabel) || name.getValue().endsWith("/");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Closes the browse connection first, and this method does not reopen it. On any failure,
     * including running out of memory, it returns false and leaves slot 295 unchanged.
     */
    private boolean loadImage(BrowserItem item) {
        Image image;

        try {
            if (this.conn != null) {
                this.conn.close();
            }

            String filePath = this.currentPath + item.name.getValue();
            if (!manualBrowse) {
                filePath = item.path.getValue() + item.name.getValue();
            }

            FileConnection file = (FileConnection)Connector.open(filePath, Connector.READ);
            InputStream stream;
            if ((stream = file.openInputStream()) == null) {
                return false;
            }
            try {
                image = Image.createImage(stream);
            } finally {
                // The finally block closes the stream and file whether or not decoding succeeds.
                stream.close();
                file.close();
            }
        } catch (IOException e) {
            return false;
        } catch (OutOfMemoryError e) {
            return false;
        } catch (SecurityException e) {
            return false;
        } catch (Exception e) {
            return false;
        }

        canvas.images[295] = image;

        // Saves the current path and then the root path, the order loadSavedPath reads them.
        if (manualBrowse) {
            Text key = new Text("MONPATH");
            if (recordStore.open(key, RecordStoreStream.MODE_WRITING)) {
                recordStore.writeString(new Text(this.currentPath));
                recordStore.writeString(new Text(this.rootPath));
                recordStore.close();
            }
        }

        return true;
    }

    public final boolean loadScaled(int height, BrowserItem item) {
        gameView.restartPending = true;
        if (!this.loadImage(item)) {
            return false;
        } else {
            int sourceWidth = canvas.images[295].getWidth();
            int sourceHeight = canvas.images[295].getHeight();
            // Keeps the aspect ratio; for example, a 640x480 source at height 240 gives width 320.
            int width = sourceWidth * height / sourceHeight;
            canvas.createImage(296, width, height);
            Graphics graphics = canvas.images[296].getGraphics();

            // nearest-neighbour scaling, one pixel at a time through the clip
            for(int row = 0; row < height; ++row) {
                for(int column = 0; column < width; ++column) {
                    graphics.setClip(column, row, 1, 1);
                    // The one-pixel clip lets only the source pixel at (column*sourceWidth/width,
                    // row*sourceHeight/height) land. For example, at column 10 with source width
                    // 640 and width 320, the image is drawn at x -10, so source x 20 falls at x
                    // 10. This costs one drawImage per target pixel.
                    graphics.drawImage(canvas.images[295], column - column * sourceWidth / width, row - row * sourceHeight / height, Graphics.TOP | Graphics.LEFT);
                }
            }
            return true;
        }
    }

    /**
     * Errors while closing are ignored.
     */
    public final void close() {
        try {
            if (this.conn != null) {
                this.conn.close();
            }
        } catch (Exception e) {}
    }
}
