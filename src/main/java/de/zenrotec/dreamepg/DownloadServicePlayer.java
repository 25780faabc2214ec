/*
 * Points the shared download service at the player's main activity.
 */
package de.zenrotec.dreamepg;

public class DownloadServicePlayer extends BaseDownloadService {

    @Override
    protected final Class<?> getMainActivityClass() {
        return MainActivityPlayer.class;
    }

}
