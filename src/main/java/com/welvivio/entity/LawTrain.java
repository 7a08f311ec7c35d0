/*
 * One legal training item, which carries only its name.
 */
package com.welvivio.entity;

import java.io.Serializable;

/**
 * 法律培训
 */
public class LawTrain implements Serializable {

	public String name;
}
