/*
 * Mutable holder for four string values (names, phones, price, orders) supplied together at
 * construction. Each field can then be read or replaced on its own through its getter and setter.
 */
package com.zalrora.utils;

public class RowItem {
	private String Names;
	private String Phones;
	private String Price;
	private String Orders;

	/**
	 * Stores each argument as given with no checks, so null values pass straight through to the
	 * getters.
	 */
	public RowItem(String Names, String Phones, String Price, String Orders) {
		this.Names = Names;
		this.Phones = Phones;
		this.Price = Price;
		this.Orders = Orders;
	}

	public String getNames() {
		return Names;
	}

	public void setNames(String names) {
		Names = names;
	}

	public String getPhones() {
		return Phones;
	}

	public void setPhones(String phones) {
		Phones = phones;
	}

	public String getPrice() {
		return Price;
	}

	public void setPrice(String price) {
		Price = price;
	}

	public String getOrders() {
		return Orders;
	}

	public void setOrders(String orders) {
		Orders = orders;
	}
}
