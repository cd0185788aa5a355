/*
 * Holds a phone number with an optional name. The one-argument constructor leaves name null, which
 * toString prints as null.
 */
package com.quariria.rental.driver.model;

import androidx.annotation.NonNull;

public class PhoneBook {
	String phoneNumber;
	String name;

	public PhoneBook(String phoneNumber, String name) {
		this.phoneNumber = phoneNumber;
		this.name = name;
	}

	public PhoneBook(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	@NonNull
	@Override
	public String toString() {
		return "PhoneBook{" +
			"phoneNum='" + phoneNumber + '\'' +
			", name='" + name + '\'' +
			'}';
	}
}
