/*
 * Receives each timestamp the identification service reports while it runs.
 */
package plugin.comscore;

public interface INortarenCallback {
    public void call(int timestamp);
}
