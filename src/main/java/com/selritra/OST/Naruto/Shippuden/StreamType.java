package com.selritra.OST.Naruto.Shippuden;

/** How remote audio is played: streamed as it plays, or downloaded first. */
public enum StreamType {
	STREAM, DOWNLOAD
}
