/*
 * Loads one group of resources from a text manifest and runs as a Runnable. It reads a resource
 * count, then reads a name line, a mode line and a data line for each resource. Each resource is
 * built through ResourceManager and stored under resourceKey. Progress goes to the listener as a
 * percentage: 100 on success, or -1 with a message on any failure. The reader is closed in either
 * case.
 */
package unnamed;

import app.BreakQuestMIDlet;

import java.io.IOException;
import java.util.Hashtable;

final class ResourceLoadTask implements Runnable {
    private final ResourceManager manager;
    private short resourceKey;
    private String resourcePath;
    private ResourcesRequester listener;
    /**
     * Number of resources between progress reports; -1 turns the intermediate reports off, and 0
     * makes the modulo throw, which is reported as a failure.
     */
    private short reportInterval = 5;

    public ResourceLoadTask(ResourceManager manager, ResourcesRequester listener, String resourcePath, short resourceKey, short reportInterval) {
        this.manager = manager;
        this.resourceKey = resourceKey;
        this.resourcePath = resourcePath;
        this.listener = listener;
        this.reportInterval = reportInterval;
    }

    public final void run() {
        ResourceReader resourceReader = null;
        try {
            resourceReader = new ResourceReader(this.resourcePath);
            String line;
            // Blank lines and lines starting with # are skipped before every value is read.
            while (((line = resourceReader.readLine()).equals("") || line.charAt(0) == '#')) {}

            short resourceCount;
            try {
                resourceCount = Short.parseShort(line);
            } catch (NumberFormatException nfe) {
                // A non-numeric count ends the run through the Exception handler, which reports
                // progress -1.
                throw new RuntimeException("Wrong file format: " + line + " is not a number.");
            }

            int progress = 0;

            for(progress = 0; progress < resourceCount; ++progress) {
                String resourceEntry;
               
                while (((resourceEntry = resourceReader.readLine()).equals("") || resourceEntry.charAt(0) == '#')) {}
                
                String serializationMode;
                
                while (((serializationMode = resourceReader.readLine()).equals("") || serializationMode.charAt(0) == '#')) {}
                
                String stringAttr = "";
                int spaceIndex;
                // Text after the first space becomes stringAttr when there is any. Example: the
                // mode line "abc@ x y" gives mode "abc@" and attribute "x y". A lone trailing
                // space leaves the line whole, space included.
                if ((spaceIndex = serializationMode.indexOf(" ")) != -1 && spaceIndex + 1 < serializationMode.length()) {
                    stringAttr = serializationMode.substring(spaceIndex + 1);
                    serializationMode = serializationMode.substring(0, spaceIndex);
                }

                String data;
                while (((data = resourceReader.readLine()).equals("") || data.charAt(0) == '#')) {}

                int len = serializationMode.length();
                // A trailing @ on the mode marks the entry as reloadable: the @ is stripped, and
                // the mode, data and attribute are recorded under resourceKey@name. A key that is
                // already present throws and fails the load.
                if (len > 0 && serializationMode.charAt(len - 1) == '@') {
                    serializationMode = serializationMode.substring(0, len - 1);
                    if (ResourceManager.getReloadable(this.manager) == null) {
                        ResourceManager.setReloadable(this.manager, new Hashtable());
                    }

                    if (ResourceManager.getReloadable(this.manager).put(this.resourceKey + "@" + resourceEntry, new StringTriple(this.manager, serializationMode, data, stringAttr)) != null) {
                        throw new RuntimeException("Key " + this.resourceKey + "@" + resourceEntry + " alredy exists in resourcesInfo.");
                    }
                }

                String debugInfo = "Begin " + this.resourcePath + " " + resourceEntry + " " + serializationMode + " " + data;
                BreakQuestMIDlet.debugString = debugInfo;
                // While createResource runs, debugString names the entry being built.
                ResourceManager.getInstance().addResource(this.resourceKey, resourceEntry, ResourceManager.createResource(this.resourceKey, resourceEntry, serializationMode, data, stringAttr, this.listener));
                BreakQuestMIDlet.debugString = "End " + this.resourcePath + " " + resourceEntry + " " + serializationMode + " " + data;
                // Reports progress * 100 / count, where progress is this entry's index; for
                // example, 20 resources with interval 5 report 0, 25, 50 and 75, then 100 after
                // the loop.
                if (this.reportInterval != -1 && progress % this.reportInterval == 0) {
                    this.listener.onResourcesLoadingProgress(this.resourceKey, (short)(progress * 100 / resourceCount), null);
                }
            }

            // The loading state is cleared only on success; a count of 0 comes straight here and
            // reports 100.
            ResourceManager.clearLoading(this.manager, this.resourceKey);
            BreakQuestMIDlet.debugString = "End res loading " + this.resourcePath;
            this.listener.onResourcesLoadingProgress(this.resourceKey, (short)100, null);
        } catch (IOException ioe) {
            BreakQuestMIDlet.debugString = "IO Exception ";
            this.listener.onResourcesLoadingProgress(this.resourceKey, (short)-1, "IOException has been thrown while reading from " + this.resourcePath + ": " + ioe.getMessage());
        } catch (Error err) {
            BreakQuestMIDlet.debugString = err.toString();
            this.listener.onResourcesLoadingProgress(this.resourceKey, (short)-1, err.toString() + ": " + (err.getMessage() != null ? err.getMessage() : "no message"));
        } catch (Exception e) {
            BreakQuestMIDlet.debugString = "Exception ";
            this.listener.onResourcesLoadingProgress(this.resourceKey, (short)-1, e.toString() + ": " + (e.getMessage() != null ? e.getMessage() : "no message"));
        } finally {
        	if (resourceReader != null) {
                resourceReader.close();
            }

        }

    }
}
