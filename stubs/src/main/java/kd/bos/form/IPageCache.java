// Stand-in for the host platform (kd.bos): a page's string cache, kept by the view. Not the real library.
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    // A null value removes the key.
    void put(String key, String value);
}
