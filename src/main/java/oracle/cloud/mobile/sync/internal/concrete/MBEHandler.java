/*
 * Keeps a list of MCSHeaderHandler entries and tracks which one is current. addNewMBE appends an
 * entry and makes it current. refreshCurrentMBE switches to a listed entry whose name and version
 * both match. Both methods sleep for 100 ms through pause before changing the current entry.
 */
package oracle.cloud.mobile.sync.internal.concrete;

import java.util.ArrayList;
import java.util.List;

public class MBEHandler {

    private List<MCSHeaderHandler> mbeList = null;
    private MCSHeaderHandler currentMBE = null;

    public MBEHandler() {
        mbeList = new ArrayList<>();
    }

    public void refreshCurrentMBE(String mbeName, String mbeVersion) {

        // A search happens only when there is a current entry that differs in name or version;
        // with no current entry nothing changes. If no listed entry matches, the current entry
        // stays as it was.
        if (currentMBE != null &&
                (!currentMBE.getMBEName().equals(mbeName) || !currentMBE.getMBEVersion().equals(mbeVersion))) {

            for (MCSHeaderHandler mbe : mbeList) {

                if (mbe.getMBEName().equals(mbeName) && mbe.getMBEVersion().equals(mbeVersion)) {

                    // Add a pause in searching the mbe list
                    pause();
                    currentMBE = mbe;
                    Logger.debug("MBEHandler", "Switch to MBE " + mbe.getMBEName() + "/" + mbe.getMBEVersion());
                    return;
                }
            }
            return;
        }
    }

    public MCSHeaderHandler getCurrentMBE() {
        return currentMBE;
    }

    public void addNewMBE(MCSHeaderHandler newMBE) {
        mbeList.add(newMBE);
        pause();
        currentMBE = newMBE;
    }

    /**
     * Stays true until addNewMBE has run at least once.
     */
    public boolean isMBEListEmpty() {
        return mbeList.size() == 0;
    }

    private void pause() {
        // Add a pause in searching the mbe list
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
