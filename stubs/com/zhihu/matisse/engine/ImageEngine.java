// Stand-in for Matisse's ImageEngine (com.zhihu.android:matisse): the system picker shows its own
// thumbnails, so an engine has nothing to load.
package com.zhihu.matisse.engine;

public interface ImageEngine {
}
