/*
 * A file reference on the server. toString returns the file name, so list adapters show the name
 * directly.
 */
package com.welvivio.entity;

import java.io.Serializable;

/**
 * 文件
 */
public class LawFile implements Serializable {

	public String fileId;
	public String fileName;

	@Override
	public String toString() {
		return fileName;
	}
}
