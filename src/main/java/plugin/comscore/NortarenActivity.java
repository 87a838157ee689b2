/*
 * Host activity that answers the plugin's INortaren calls through the shared
 * IdentificationController singleton. setFingerprint creates the InApp searcher on first use and
 * adds a reference. setLicence registers the license with three component codes taken from string
 * resources. start and stop drive the recording. Each identified match reaches the registered
 * callback as an int timestamp. Every failure is only logged under the activity's log tag, never
 * thrown back to the caller.
 */
package plugin.comscore;

import android.os.Bundle;
import android.util.Log;

import com.ansca.corona.CoronaActivity;
import com.nortaren.audioid.framework.AudioidException;
import com.nortaren.audioid.framework.IdentificationController;
import com.nortaren.audioid.framework.IdentificationController.SolutionType;
import com.nortaren.audioid.framework.IdentificationControllerImpl;
import com.nortaren.audioid.framework.IdentifyResult;
import com.nortaren.audioid.framework.LicenseComponent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;

/**
 * The host activity: joins the plugin's INortaren calls to the audio identification framework.
 */
public class NortarenActivity extends CoronaActivity implements INortaren {

    /**
     * The singleton's searchers, references and listener outlive this activity and are shared with
     * any other user of getInstance.
     */
    private final IdentificationController controller = IdentificationControllerImpl.getInstance();
    /**
     * volatile so that a callback set on one thread is seen by the listener, whatever thread that
     * runs on.
     */
    private volatile INortarenCallback callback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate, so identification events only reach this activity once it is created,
        // and a later setListener call replaces it.
        controller.setListener(new IdentificationController.ControllerEvents() {
            @Override
            protected void identifiedResult(SolutionType solution, ArrayList<IdentifyResult> result, long searchDuration) {
                // Read once into a local, so a concurrent registerCallback cannot change the
                // callback between the null check and the calls.
                INortarenCallback current = callback;
                if (current != null) {
                    // Each match in the result gives its own call, with its timestamp narrowed to
                    // int.
                    for (IdentifyResult match : result)
                        current.call((int) match.getTimestamp());
                }
            }

            @Override
            protected void identificationDidFail(SolutionType solution, String errorMessage, Integer errorCode) {
                Log.e("Nortaren", solution + " identification failed: " + errorMessage);
            }
        });
    }

    @Override
    public void setFingerprint(String path) {
        try {
            EnumSet<SolutionType> inApp = EnumSet.of(SolutionType.InApp);
            // An empty Bundle is enough for InApp, since only the benchmark flag is read and it
            // defaults to false.
            if (!controller.hasSearcherOfType(inApp))
                controller.addSearcherForSolutionType(inApp, new Bundle());
            controller.addFingerprintToRefDb(path);
        } catch (AudioidException e) {
            Log.e("Nortaren", "setFingerprint failed: " + e.getMessage());
        }
    }

    @Override
    public void setLicence(String path) {
        try {
            // A refused or unreadable license is logged as "setLicence failed: " plus the
            // exception's message.
            controller.registerLicense(this, path, Arrays.asList(
                    new LicenseComponent.Info(LicenseComponent.getExtractorId(), getString(R.string.extractor_code)),
                    new LicenseComponent.Info(LicenseComponent.getRefdbId(), getString(R.string.refdb_code)),
                    new LicenseComponent.Info(LicenseComponent.getPredatorId(), getString(R.string.predator_code))),
                    getString(R.string.user_id));
        } catch (AudioidException e) {
            Log.e("Nortaren", "setLicence failed: " + e.getMessage());
        }
    }

    @Override
    public void registerCallback(INortarenCallback callback) {
        this.callback = callback;
    }

    @Override
    public void startIdentification() {
        try {
            controller.startIdentification();
        } catch (AudioidException e) {
            Log.e("Nortaren", "startIdentification failed: " + e.getMessage());
        }
    }

    @Override
    public void stopIdentification() {
        controller.stopIdentification();
    }
}
