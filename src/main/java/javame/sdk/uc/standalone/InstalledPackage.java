/*
 * Reads the installed-package descriptors (.pkg XML files) in a directory into InstalledPackage
 * objects, and can remove a package's files again. getInstalledPackages lists the descriptors and
 * parses each one with a single shared SAX parser and a fresh InstalledPackageContentHandler. The
 * handler builds the package and a tree of PackageDirectory nodes that mirrors the directory and
 * file elements. uninstall walks that tree depth-first against a device directory, deleting files
 * and calling deleteEmptyDir on each directory, and then removes the descriptor files. Progress is
 * reported through listeners wrapped in SafeTaskProgressListenerProxy.
 */
package javame.sdk.uc.standalone;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicLong;

import javame.sdk.uc.standalone.progress.ITaskProgressListener;
import javame.sdk.uc.standalone.progress.SafeTaskProgressListenerProxy;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class InstalledPackage extends AbstractPackage {

    static final String INSTALLED_PACKAGE_EXT = ".pkg"; //NOI18N
    static final String DIRECTORY_TAG = "directory";  //NOI18N
    static final String FILE_TAG = "file";  //NOI18N
    static final String NAME_ATRRIBUTE = "name";  //NOI18N
    /**
     * Root of the content tree. Its null name makes uninstall work on the device directory itself
     * and leave that directory in place.
     */
    private PackageDirectory packageContents = new PackageDirectory(null);
    private File pkgFile;

    /**
     * The package location is the parent directory of the .pkg file, passed both as a URL string
     * and as a File. For /inst/foo.pkg, both refer to /inst.
     */
    private InstalledPackage(String name, String version, IPackage.PackageType type, boolean restartRequired, File file, UpdateCenterProvider.ProxySupplier proxySupplier) throws MalformedURLException {
        super(name, version, type, restartRequired, file.getParentFile().toURI().toURL().toString(),  file.getParentFile(), proxySupplier);
        this.pkgFile = file;
    }

    /**
     * Returns the packages described by the .pkg files directly inside pkgsInstallDir, sorted by
     * type and then by short name. A missing or unreadable directory, or a parser that cannot be
     * created, gives an empty list. Descriptors that fail to parse are skipped.
     */
    static List<InstalledPackage> getInstalledPackages(File pkgsInstallDir, ITaskProgressListener taskProgressListener, UpdateCenterProvider.ProxySupplier proxySupplier) {
        List<InstalledPackage> result = new ArrayList<InstalledPackage>();
        taskProgressListener = new SafeTaskProgressListenerProxy(taskProgressListener);
        File[] pkgs = pkgsInstallDir.listFiles(new FileFilter() {

            public boolean accept(File file) {
                return file.isFile() && file.getName().endsWith(INSTALLED_PACKAGE_EXT);
            }
        });
        // listFiles returns null when the path is not a directory or cannot be read.
        if (pkgs == null) {
            return result;
        }
        SAXParserFactory factory = SAXParserFactory.newInstance();
        try {
            // Turns off external general entities, external parameter entities and external DTD
            // loading, in that order. A feature the parser rejects stops the remaining ones from
            // being set, and parsing then uses the factory defaults for those.
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //NOI18N
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //NOI18N
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //NOI18N
        } catch (Exception ex) {
            //feature not supported by this parser
        }
        SAXParser parser;
        try {
            parser = factory.newSAXParser();
        } catch (Exception ex) {
            return result;
        }
        // One progress step per descriptor, so the total equals the number of .pkg files found.
        taskProgressListener.taskStarted(pkgs.length);
        for (File each : pkgs) {
            BufferedInputStream bufferedInputStream = null;
            taskProgressListener.stepStarted(1);
            try {
                // A new handler is made for each file because it holds the package and directory
                // stack of one descriptor; the parser itself is reused.
                InstalledPackageContentHandler handler = new InstalledPackageContentHandler(each, proxySupplier);
                bufferedInputStream = new BufferedInputStream(new FileInputStream(each));
                parser.parse(bufferedInputStream, handler);
                // A descriptor without a "package" element parses fine but gives no package; it is
                // skipped, as the comparator below cannot sort null.
                if (handler.getInstalledPackage() != null) {
                    result.add(handler.getInstalledPackage());
                }
            } catch (Exception ex) {
                //skip unreadable package descriptors
            } finally {
                if (bufferedInputStream != null) {
                    try {
                        bufferedInputStream.close();
                    } catch (IOException ex) {
                        //ignore
                    }
                }
            }
            taskProgressListener.stepFinished();
        }
        // Type order follows the enum's declaration order; packages of the same type are ordered
        // by short name.
        Collections.sort(result, new Comparator<InstalledPackage>() {

            public int compare(InstalledPackage arg0, InstalledPackage arg1) {
                int result = arg0.getType().compareTo(arg1.getType());
                if (result == 0) {
                    result = arg0.getShortName().compareTo(arg1.getShortName());
                }
                return result;
            }
        });
        taskProgressListener.taskFinished();
        return result;
    }

    public PackageDirectory getPackageContents() {
        return packageContents;
    }

    /**
     * Deletes the package's files from deviceDirectory and then its descriptors. When
     * checkWriteAccess fails, it deletes nothing and returns false.
     */
    public boolean uninstall(File deviceDirectory, UpdateCenterProvider.OpenedDeviceManagerNotifier openedDeviceManagerNotifier, ITaskProgressListener taskProgressListener) {
        boolean result = checkWriteAccess(deviceDirectory);
        if (result) {
            // One AtomicLong starting at DELETE_RETRY_TIMEOUT is handed down the whole directory
            // tree, so all deleteFile calls in this uninstall share the same counter.
            packageContents.uninstall(deviceDirectory, openedDeviceManagerNotifier, taskProgressListener, new AtomicLong(DELETE_RETRY_TIMEOUT));
            pkgFile.delete();
            // The XML descriptor sits under the .pkg file's directory, at the path
            // getRelativeDescriptorPath returns when given the platform separator.
            File xmlFile = new File(pkgFile.getParentFile(), getRelativeDescriptorPath(File.separator));
            xmlFile.delete();
            // The descriptor's directory is handled before the .pkg directory. When the first is
            // nested in the second, it can already be gone by the time the outer one is checked.
            deleteEmptyDir(xmlFile.getParentFile());
            deleteEmptyDir(pkgFile.getParentFile());
        }
        return result;
    }

    /**
     * Builds one InstalledPackage from SAX events. dirsStack holds the current directory path,
     * with the package's root contents at the bottom.
     */
    private static class InstalledPackageContentHandler extends DefaultHandler {

        private InstalledPackage p;
        private Stack<PackageDirectory> dirsStack = new Stack<PackageDirectory>();
        private File pkgFile;
        private UpdateCenterProvider.ProxySupplier proxySupplier;

        public InstalledPackageContentHandler(File pkgFile, UpdateCenterProvider.ProxySupplier proxySupplier) {
            this.pkgFile = pkgFile;
            this.proxySupplier = proxySupplier;
        }

        public InstalledPackage getInstalledPackage() {
            return p;
        }

        @Override
        public void startElement(String uri, String localName, String name,
                Attributes attributes) throws SAXException {
            String eName = extractElementName(localName, name);
            if ("package".equals(eName)) { //NOI18N
                try {
                    IPackage.PackageType pt;
                    try {
                        // A missing type attribute (null) or a name that is not a constant throws.
                        // The fallback then reads the skin flag: skin="true" gives SKIN and
                        // anything else gives OTHER.
                        pt = Enum.valueOf(IPackage.PackageType.class, attributes.getValue("type")); //NOI18N
                    } catch (Throwable th) {
                        if (Boolean.parseBoolean(attributes.getValue("skin"))) { //NOI18N
                            pt = IPackage.PackageType.SKIN;
                        } else {
                            pt = IPackage.PackageType.OTHER;
                        }
                    }
                    p = new InstalledPackage(attributes.getValue("id"), attributes.getValue("version"), pt, Boolean.parseBoolean(attributes.getValue("restart")), pkgFile, proxySupplier); //NOI18N
                    // Directory, file and dependsOn elements rely on this push and on p. One that
                    // appears earlier throws, which ends the parse, and the caller then skips the
                    // descriptor.
                    dirsStack.push(p.getPackageContents());
                } catch (MalformedURLException ex) {
                    throw new SAXException(ex);
                }
            } else if (DIRECTORY_TAG.equals(eName)) {
                PackageDirectory newDir = new PackageDirectory(attributes.getValue(NAME_ATRRIBUTE));
                // The new directory is attached to the enclosing one and becomes current until its
                // end tag pops it.
                dirsStack.peek().addSubDirectory(newDir);
                dirsStack.push(newDir);
            } else if (FILE_TAG.equals(eName)) {
                dirsStack.peek().addFile(attributes.getValue(NAME_ATRRIBUTE));
            } else if ("dependsOn".equals(eName)) { //NOI18N
                // A later dependsOn with the same id replaces the earlier version.
                p.getDependencies().put(attributes.getValue("id"), attributes.getValue("version")); //NOI18N
            }
        }

        @Override
        public void endElement(String uri, String localName, String name)
                throws SAXException {
            String eName = extractElementName(localName, name);
            if (DIRECTORY_TAG.equals(eName)) {
                // Only directory end tags pop, matching the pushes for directory start tags, so
                // the package root stays at the bottom.
                dirsStack.pop();
            }
        }

        /**
         * Namespace-aware parsers report localName; otherwise it is empty and the qualified name
         * is used instead.
         */
        private String extractElementName(String localName, String name) {
            String eName = localName;
            if (eName == null || eName.length() < 1) {
                eName = name;
            }
            return eName;
        }
    }

    /**
     * One node of an installed package's tree. Names hold only the last path segment; the full
     * path is rebuilt from the nesting during uninstall.
     */
    static class PackageDirectory {

        private String name = null;
        private List<PackageDirectory> subDirectories = new ArrayList<PackageDirectory>();
        private List<String> files = new ArrayList<String>();

        /**
         * Keeps the part after the last '/': "lib/ext" gives "ext", "lib" stays "lib", and null
         * stays null for the root.
         */
        public PackageDirectory(String fullPath) {
            int index;
            if (fullPath == null) {
                index = -1;
            } else {
                index = fullPath.lastIndexOf('/');
            }
            name = (index < 0) ? fullPath : fullPath.substring(index + 1);
        }

        public void addSubDirectory(PackageDirectory pd) {
            subDirectories.add(pd);
        }

        /**
         * Trims paths the same way as directory names: "lib/ext/a.jar" is stored as "a.jar".
         */
        public void addFile(String fullPath) {
            int index = fullPath.lastIndexOf('/');
            files.add((index < 0) ? fullPath : fullPath.substring(index + 1));
        }

        public void clear() {
            subDirectories.clear();
            files.clear();
        }

        public String getName() {
            return name;
        }

        public List<PackageDirectory> getSubDirectories() {
            return subDirectories;
        }

        public List<String> getFiles() {
            return files;
        }

        /**
         * Deletes this node's files, then recurses into subdirectories with currentDir as their
         * parent, then calls deleteEmptyDir on its own directory. For a directory "lib" holding a
         * directory "lib/ext" with file "lib/ext/a.jar", the file removed is
         * deviceDir/lib/ext/a.jar.
         */
        private void uninstall(File packageInstallDir, UpdateCenterProvider.OpenedDeviceManagerNotifier openedDeviceManagerNotifier, ITaskProgressListener taskProgressListener, AtomicLong remainingTime) {
            taskProgressListener = new SafeTaskProgressListenerProxy(taskProgressListener);
            // One step per file and per subdirectory. Each subdirectory's own work is reported as
            // a nested task on the same listener.
            taskProgressListener.taskStarted(files.size() + subDirectories.size());
            final File currentDir = name == null ? packageInstallDir : new File(packageInstallDir, name);
            for (String f : files) {
                taskProgressListener.stepStarted(1);
                deleteFile(openedDeviceManagerNotifier, remainingTime, new File(currentDir, f));
                taskProgressListener.stepFinished();
            }
            for (PackageDirectory pd : subDirectories) {
                taskProgressListener.stepStarted(1);
                pd.uninstall(currentDir, openedDeviceManagerNotifier, taskProgressListener, remainingTime);
                taskProgressListener.stepFinished();
            }
            // The root node maps to the install directory itself, which is kept.
            if (name != null) {
                deleteEmptyDir(currentDir);
            }
            taskProgressListener.taskFinished();
        }
    }
}
