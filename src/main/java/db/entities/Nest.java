/*
 * Holds one thermostat's data, filled from a server JSON object, from a database row through
 * NestDataHelper, or from an Android Parcel. updateFromJSON copies the JSON fields and then writes
 * them at once to the nest_devices table through update, so _id must already name a saved row. The
 * instance and static helpers all pass straight to NestDataHelper, which holds the SQL. The Parcel
 * constructor and writeToParcel must handle the same fields in the same order.
 */
package db.entities;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Nest implements Parcelable {

	/*
	 * Local properties
	 */
	
	public long _id;
	
	/*
	 * Server properties
	 */

	public static final String NEST_TOKEN_PARAM = "auth";
	
	public static final String API_STORE_AUTH_TOKEN = "/users/store_nest_token";
	public static final String API_UNLINK_NEST_ACCOUNT = "/users/clear_nest_token";
	
	public static final String API_LIST_THERMOSTAT = "/nest_thermostats/list";
	public static final String API_SHOW_THERMOSTAT = "/nest_thermostats/show";
	
	public static final String API_SET_TARGET_TEMP = "/nest_thermostats/set_target_temperature";
	public static final String API_SET_HVAC_HEAT = "/nest_thermostats/set_hvac_mode_heat";
	public static final String API_SET_HVAC_ECO = "/nest_thermostats/set_hvac_mode_eco";
	public static final String API_SET_HVAC_OFF = "/nest_thermostats/set_hvac_mode_off";
	
	public static final String API_SET_AWAY = "/nest_thermostats/set_away";
	public static final String API_SET_HOME = "/nest_thermostats/set_home";
	
	public static final String NEST_AUTH_TOKEN = "nest_auth_token";
	
	public static final String NEST_THERMOSTAT_ID_PARAM = "nest_thermostat_id";
	public static final String NEST_THERMOSTAT_ID_PARAM_2 = "nest_id";
	public static final String NEST_TARGET_TEMP_PARAM = "target_temperature_c";
	
	public String id;
	public String name;
	public String structure_id;
	public String structure_name;
	public String structure_status;
	public double target_temperature;
	public double ambient_temperature;
	public Integer user_id;
	public Integer device_id;
	public String hvac;
	public boolean isLocked;
	public double locked_temp_min;
	public double locked_temp_max;
	public boolean isFavourite;

	public Nest() {
		
	}
	
	/**
	 * Required keys are read with get methods, which throw JSONException when a key is missing or
	 * has the wrong type, so update is not reached. Optional keys take org.json defaults: an empty
	 * string for hvac_mode, false for is_locked and NaN for the locked temperature limits.
	 */
	public void updateFromJSON(JSONObject json) throws Exception {
		
		id = json.getString("thermostat_id");
		device_id = json.getInt("nest_thermostat_id");
		name = json.getString("name");
		structure_id = json.getString("structure_id");
		structure_name = json.getString("structure_name");
		structure_status = json.getString("structure_status");
		target_temperature = json.getDouble("target_temperature_c");
		ambient_temperature = json.getDouble("ambient_temperature_c");
		// user_id is not in the JSON. It becomes 0 only while still null, so an earlier value is
		// kept.
		if (user_id == null) user_id = 0;
		hvac = json.optString("hvac_mode");
		isLocked = json.optBoolean("is_locked");
		locked_temp_min = json.optDouble("locked_temp_min_c");
		locked_temp_max = json.optDouble("locked_temp_max_c");
		isFavourite = true;
		
		// Saves the changes straight away, matched on _id. The update changes no row unless _id
		// names an existing one, so save or a lookup must have set it first.
		this.update();
	}
	
	public void delete() {
		NestDataHelper.deleteNest(this);
	}

	public void save() {
		NestDataHelper.saveNest(this);
	}

	public void update() {
		NestDataHelper.updateNest(this);
	}

	public static Cursor getCursor() {
		return NestDataHelper.getNests();
	}

	public static Nest getNest(String id) {
		return NestDataHelper.getNestById(id);
	}

	public static final Parcelable.Creator<Nest> CREATOR = new Parcelable.Creator<Nest>() {

		// Parcel has just the information that was written by Parcelable#writeToParcel
		@Override
		public Nest createFromParcel(Parcel p) {
			return new Nest(p);
		}

		@Override
		public Nest[] newArray(int size) {
			return new Nest[size];
		}

	};
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them. Changing one side alone
	 * shifts every later value.
	 */
	private Nest(Parcel p) {
		this._id = p.readLong();
		
		this.id = p.readString();
		this.name = p.readString();
		this.structure_id = p.readString();
		this.structure_name = p.readString();
		this.structure_status = p.readString();
		this.target_temperature = p.readDouble();
		this.ambient_temperature = p.readDouble();
		this.user_id = p.readInt();
		this.device_id = p.readInt();
		this.hvac = p.readString();
		// Booleans travel as ints. writeToParcel writes only 0 or 1, so this read and the
		// isFavourite read below agree.
		this.isLocked = p.readInt() == 0 ? false : true;
		this.locked_temp_min = p.readDouble();
		this.locked_temp_max = p.readDouble();
		this.isFavourite = p.readInt() == 1 ? true : false;
		
	}

	@Override
	public void writeToParcel(Parcel p, int flags) {
		p.writeLong(_id);
		
		p.writeString(id);
		p.writeString(name);
		p.writeString(structure_id);
		p.writeString(structure_name);
		p.writeString(structure_status);
		p.writeDouble(target_temperature);
		p.writeDouble(ambient_temperature);
		p.writeInt(user_id);
		p.writeInt(device_id);
		p.writeString(hvac);
		p.writeInt(isLocked ? 1 : 0);
		p.writeDouble(locked_temp_min);
		p.writeDouble(locked_temp_max);
		p.writeInt(isFavourite ? 1 : 0);
	}
	
}
