// Stand-in for Matisse's GlideEngine (com.zhihu.android:matisse); see ImageEngine.
package com.zhihu.matisse.engine.impl;

import com.zhihu.matisse.engine.ImageEngine;

public class GlideEngine implements ImageEngine {
}
