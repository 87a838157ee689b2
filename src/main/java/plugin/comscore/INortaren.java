/*
 * Contract the hosting activity implements so Lua can configure and run identification.
 */
package plugin.comscore;

public interface INortaren {
    public void setFingerprint(String path);
    public void setLicence(String path);
    public void registerCallback(INortarenCallback callback);
    public void startIdentification();
    public void stopIdentification();
}
