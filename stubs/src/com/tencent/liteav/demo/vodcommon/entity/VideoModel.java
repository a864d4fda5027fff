// Stand-in for the Tencent player demo's VideoModel (vodcommon, not served by Maven Central): the
// one field the code reads.
package com.tencent.liteav.demo.vodcommon.entity;

import java.io.Serializable;

public class VideoModel implements Serializable {
	public String videoURL;
}
