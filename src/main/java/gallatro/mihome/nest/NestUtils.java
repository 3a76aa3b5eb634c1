/*
 * Links or unlinks Nest through the stored token, and unlinking also deletes each saved Nest
 * record.
 */
package gallatro.mihome.nest;

import db.entities.Nest;
import db.entities.NestDataHelper;

import java.util.ArrayList;

import network.VolleyApplication;

public class NestUtils {
	public static void unlinkNest(){
		VolleyApplication.getSettings().saveNestToken("");
		ArrayList<Nest> nests = NestDataHelper.getNestsArray();
		for(Nest n : nests){
			n.delete();
		}
	}
	
	public static void linkNest(){
		// An existing token is kept; only an empty one is set to the marker.
		if(VolleyApplication.getSettings().getNestToken().isEmpty()){
			VolleyApplication.getSettings().saveNestToken("linked");
	    }
	}
}
