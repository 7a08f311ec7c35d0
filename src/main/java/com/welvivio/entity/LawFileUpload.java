/*
 * Server reply for one uploaded file. toLawFiles converts these replies into the LawFile
 * references used elsewhere.
 */
package com.welvivio.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 上传文件后服务器返回的文件
 */
public class LawFileUpload implements Serializable {

	public String _id;
	public String name;

	/**
	 * Maps _id to fileId and name to fileName. A null list gives an empty list, never null.
	 */
	public static List<LawFile> toLawFiles(List<LawFileUpload> list) {
		List<LawFile> files = new ArrayList<LawFile>();
		if (list != null) {
			for (LawFileUpload u : list) {
				LawFile f = new LawFile();
				f.fileId = u._id;
				f.fileName = u.name;
				files.add(f);
			}
		}
		return files;
	}
}
