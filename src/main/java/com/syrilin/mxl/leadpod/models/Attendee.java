/*
 * Holds one leadpod row without changing it: there are getters but no setters, so the values are
 * fixed at construction. Each value comes in through the public constructor, or through the
 * private Parcel constructor when CREATOR rebuilds the object from a parcel. writeToParcel and the
 * Parcel constructor must handle the same 28 fields in the same order: id, the 24 strings from
 * badgeNumber to regType, then acq, sync and active.
 */
package com.syrilin.mxl.leadpod.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One lead as stored in the leadpod table: its row id, the badge and contact fields, the action
 * codes, the dates and keys, and the acquired, synced and active flags. Parcelable so the details
 * screen can hand it to the edit fragment as "badgeData".
 */
public class Attendee implements Parcelable {

	/**
	 * Row id, carried as an int both here and in the parcel.
	 */
	private int id;
	private String badgeNumber;
	private String firstName;
	private String lastName;
	private String title;
	private String company;
	private String actionCodes;
	private String address1;
	private String address2;
	private String city;
	private String postalCode;
	private String state;
	private String workPhoneExt;
	private String workPhone;
	private String mobilePhone;
	private String faxNumber;
	private String webURL;
	private String emailAddress;
	private String note;
	private String nation;
	private String dateCre;
	private String dateMod;
	private String localRegKey;
	private String regKey;
	private String regType;
	/**
	 * acq and sync are ints and go through writeInt/readInt, while active is a String and goes
	 * through writeString/readString.
	 */
	private int acq;
	private int sync;
	private String active;

	/**
	 * Stores each argument as given, with no checks; null strings are accepted and survive the
	 * parcel as null.
	 */
	public Attendee(int id, String badgeNumber, String firstName, String lastName, String title,
			String company, String actionCodes, String address1, String address2, String city,
			String postalCode, String state, String workPhoneExt, String workPhone,
			String mobilePhone, String faxNumber, String webURL, String emailAddress, String note,
			String nation, String dateCre, String dateMod, String localRegKey, String regKey,
			String regType, int acq, int sync, String active) {
		this.id = id;
		this.badgeNumber = badgeNumber;
		this.firstName = firstName;
		this.lastName = lastName;
		this.title = title;
		this.company = company;
		this.actionCodes = actionCodes;
		this.address1 = address1;
		this.address2 = address2;
		this.city = city;
		this.postalCode = postalCode;
		this.state = state;
		this.workPhoneExt = workPhoneExt;
		this.workPhone = workPhone;
		this.mobilePhone = mobilePhone;
		this.faxNumber = faxNumber;
		this.webURL = webURL;
		this.emailAddress = emailAddress;
		this.note = note;
		this.nation = nation;
		this.dateCre = dateCre;
		this.dateMod = dateMod;
		this.localRegKey = localRegKey;
		this.regKey = regKey;
		this.regType = regType;
		this.acq = acq;
		this.sync = sync;
		this.active = active;
	}

	/**
	 * Each read must match the write at the same position in writeToParcel. Adding, removing or
	 * swapping a field on only one side shifts every later value, so, for example, acq would be
	 * read from bytes written as a string.
	 */
	private Attendee(Parcel in) {
		id = in.readInt();
		badgeNumber = in.readString();
		firstName = in.readString();
		lastName = in.readString();
		title = in.readString();
		company = in.readString();
		actionCodes = in.readString();
		address1 = in.readString();
		address2 = in.readString();
		city = in.readString();
		postalCode = in.readString();
		state = in.readString();
		workPhoneExt = in.readString();
		workPhone = in.readString();
		mobilePhone = in.readString();
		faxNumber = in.readString();
		webURL = in.readString();
		emailAddress = in.readString();
		note = in.readString();
		nation = in.readString();
		dateCre = in.readString();
		dateMod = in.readString();
		localRegKey = in.readString();
		regKey = in.readString();
		regType = in.readString();
		// The two ints written right after regType; active, a string, is always last.
		acq = in.readInt();
		sync = in.readInt();
		active = in.readString();
	}

	public int getId() {
		return id;
	}

	public String getBadgeNumber() {
		return badgeNumber;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getTitle() {
		return title;
	}

	public String getCompany() {
		return company;
	}

	public String getActionCodes() {
		return actionCodes;
	}

	public String getAddress1() {
		return address1;
	}

	public String getAddress2() {
		return address2;
	}

	public String getCity() {
		return city;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public String getState() {
		return state;
	}

	public String getWorkPhoneExt() {
		return workPhoneExt;
	}

	public String getWorkPhone() {
		return workPhone;
	}

	public String getMobilePhone() {
		return mobilePhone;
	}

	public String getFaxNumber() {
		return faxNumber;
	}

	public String getWebURL() {
		return webURL;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public String getNote() {
		return note;
	}

	public String getNation() {
		return nation;
	}

	public String getDateCre() {
		return dateCre;
	}

	public String getDateMod() {
		return dateMod;
	}

	public String getLocalRegKey() {
		return localRegKey;
	}

	public String getRegKey() {
		return regKey;
	}

	public String getRegType() {
		return regType;
	}

	public int getSync() {
		return sync;
	}

	public String getActive() {
		return active;
	}

	@Override
	public int describeContents() {
		// 0 means the parcel carries no file descriptors, since every field is an int or a String.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes in the order the Parcel constructor reads: id, badgeNumber through regType, acq,
		// sync, then active. writeString accepts null, so empty columns round-trip as null.
		dest.writeInt(id);
		dest.writeString(badgeNumber);
		dest.writeString(firstName);
		dest.writeString(lastName);
		dest.writeString(title);
		dest.writeString(company);
		dest.writeString(actionCodes);
		dest.writeString(address1);
		dest.writeString(address2);
		dest.writeString(city);
		dest.writeString(postalCode);
		dest.writeString(state);
		dest.writeString(workPhoneExt);
		dest.writeString(workPhone);
		dest.writeString(mobilePhone);
		dest.writeString(faxNumber);
		dest.writeString(webURL);
		dest.writeString(emailAddress);
		dest.writeString(note);
		dest.writeString(nation);
		dest.writeString(dateCre);
		dest.writeString(dateMod);
		dest.writeString(localRegKey);
		dest.writeString(regKey);
		dest.writeString(regType);
		dest.writeInt(acq);
		dest.writeInt(sync);
		dest.writeString(active);
	}

	/**
	 * The Parcelable machinery looks this field up by name, so it must stay public, static, final
	 * and named CREATOR.
	 */
	public static final Parcelable.Creator<Attendee> CREATOR = new Parcelable.Creator<Attendee>() {
		@Override
		public Attendee createFromParcel(Parcel in) {
			// Delegates to the private constructor, which reads the fields in order from the
			// parcel's current position.
			return new Attendee(in);
		}

		@Override
		public Attendee[] newArray(int size) {
			// Only allocates the array; every element stays null until the caller fills it.
			return new Attendee[size];
		}
	};
}
