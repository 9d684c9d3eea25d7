/*
 * Creates the app's process-wide services when the application starts: preferences, a decryptor
 * for each supported format and a password repository. They sit in public fields that are null
 * until onCreate runs, so components such as activities read them only after startup.
 */
package fi.welvolio.hideit;

import fi.welvolio.hideit.shared.crypto.Sal2Decryptor;
import fi.welvolio.hideit.shared.crypto.SalDecryptor;
import fi.welvolio.hideit.shared.storage.AndroidPasswordRepository;

public final class HideItApp extends android.app.Application {
    public AppPreferences preferences;
    public SalDecryptor salDecryptor;
    public Sal2Decryptor sal2Decryptor;
    public AndroidPasswordRepository repository;

    @Override
    public final void onCreate() {
        // Must run first so the Application is fully set up before this context is handed to
        // AppPreferences and AndroidPasswordRepository.
        super.onCreate();
        this.preferences = new AppPreferences(this);
        this.salDecryptor = new SalDecryptor();
        this.sal2Decryptor = new Sal2Decryptor();
        this.repository = new AndroidPasswordRepository(this);
    }
}
