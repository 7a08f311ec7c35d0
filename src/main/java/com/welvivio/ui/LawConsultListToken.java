/*
 * Gson TypeToken capturing List<LawConsult>, so JSON arrays parse into that generic list type.
 */
package com.welvivio.ui;

import com.google.gson.reflect.TypeToken;
import com.welvivio.entity.LawConsult;

import java.util.List;

class LawConsultListToken extends TypeToken<List<LawConsult>> {
	final LawConsultAcvitityAFanban$7 outer;
	
	LawConsultListToken(LawConsultAcvitityAFanban$7 outer) {
		this.outer = outer;
	}

}
