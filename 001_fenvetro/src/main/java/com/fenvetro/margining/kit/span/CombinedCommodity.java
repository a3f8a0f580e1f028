/*
 * Describes a combined commodity: a code, a set of product names, spread charge parameters, a
 * short option minimum, a maintenance factor and optional delivery charge parameters.
 * createOverriddenCommodity builds a copy whose charge parameters and option minimum may be
 * replaced, carrying the other values over. writeContents and readContents must keep the same
 * field order. Each nested SpreadChargeParameters is written inline after a one-byte marker, 0 if
 * present and -1 if null.
 */
package com.fenvetro.margining.kit.span;

import com.fenvetro.io.IOUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class CombinedCommodity implements Serializable {
	private static final long serialVersionUID = 3753214345248755797L;

	private transient String code;
	private transient HashSet<String> products;
	private transient SpreadChargeParameters chargeParameters;
	private transient double shortOptionMinimum;
	private transient double maintenanceFactor;
	/**
	 * Not set by the constructor; stays null unless setDeliveryChargeParameters or deserialization
	 * fills it.
	 */
	private transient SpreadChargeParameters deliveryChargeParameters;

	public CombinedCommodity() {}

	/**
	 * A null optionMinimum keeps this commodity's shortOptionMinimum. initialRatio is always
	 * passed to chargeParameters.createOverriddenParameters, so chargeParameters must not be null
	 * here. The copy gets its own product set through the constructor, but it shares the same
	 * delivery parameters object by reference.
	 */
	public CombinedCommodity createOverriddenCommodity(Double initialRatio, Double optionMinimum) {
		if (optionMinimum == null)
		{
			optionMinimum = 	shortOptionMinimum;	
		}
		var overriddenCommodity = new CombinedCommodity(
			code,
			products,
			chargeParameters.createOverriddenParameters(initialRatio),
			optionMinimum,
			maintenanceFactor
		);

		// Set after construction because the five-argument constructor has no slot for delivery
		// parameters.
		overriddenCommodity.setDeliveryChargeParameters(deliveryChargeParameters);

		return overriddenCommodity;
	}

	public CombinedCommodity(String code, Set<String> products, SpreadChargeParameters chargeParameters, double shortOptionMinimum, double maintenanceFactor) {
		this.code = code;
		this.chargeParameters = chargeParameters;
		this.shortOptionMinimum = shortOptionMinimum;
		this.maintenanceFactor = maintenanceFactor;

		// Copied, so later changes to the caller's set do not affect this commodity; a null set
		// makes the HashSet constructor throw.
		this.products = new HashSet<>(products);
	}
	
	public String getCode() {
		return code;
	}
	
	/**
	 * Returns the internal set itself, not a copy.
	 */
	public Set<String> getProducts() {
		return products;
	}

	public double getShortOptionMinimum() {
		return shortOptionMinimum;
	}

	public SpreadChargeParameters getChargeParameters() {
		return chargeParameters;
	}
	
	public double getMaintenanceFactor() {
		return maintenanceFactor;
	}

	public SpreadChargeParameters getDeliveryChargeParameters() {
		return deliveryChargeParameters;
	}

	public void setDeliveryChargeParameters(SpreadChargeParameters deliveryChargeParameters)
	{
		this.deliveryChargeParameters = deliveryChargeParameters;
	}
	
	// ===========================================================
	// Serialization code
	// ===========================================================

	public static void writeContents(ObjectOutputStream out, CombinedCommodity self) throws IOException {
		IOUtil.writeUTFString(out, self.code);
		// Products are written in HashSet iteration order. Reading rebuilds a HashSet, so that
		// order does not matter. A null set is written as count -1.
		if (self.products != null) {
			IOUtil.writeCompactInt(out, self.products.size());
			for (String product : self.products) {
				IOUtil.writeUTFString(out, product);
			}
		} else {
			IOUtil.writeCompactInt(out, -1);
		}
		if (self.chargeParameters != null) {
			out.writeByte(0);
			SpreadChargeParameters.writeInline(out, self.chargeParameters, true);
		} else {
			out.writeByte(-1);
		}
		out.writeDouble(self.shortOptionMinimum);
		out.writeDouble(self.maintenanceFactor);
		if (self.deliveryChargeParameters != null) {
			out.writeByte(0);
			SpreadChargeParameters.writeInline(out, self.deliveryChargeParameters, true);
		} else {
			out.writeByte(-1);
		}
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		writeContents(out, this);
	}
	
	public static void writeInline(ObjectOutputStream out, CombinedCommodity self, boolean checkClass) throws IOException {
		// The inline form carries no class, and readContents always creates plain
		// SpreadChargeParameters, so subclasses are refused when checkClass is true.
		if (checkClass && CombinedCommodity.class != self.getClass()) {
			throw new UnsupportedOperationException("EGEN: Error: attempt of subclass inlining.");
		}
		writeContents(out, self);
	}

	public static void readContents(ObjectInputStream in, CombinedCommodity self) throws IOException, ClassNotFoundException {
		self.code = IOUtil.readUTFString(in);
		int productsSize = IOUtil.readCompactInt(in);
		// On -1 products is left unchanged, which is null on a fresh instance.
		if (productsSize != -1) {
			self.products = new HashSet<>();
			for (int i = 0; i < productsSize; i++) {
				String product = IOUtil.readUTFString(in);
				self.products.add(product);
			}
		}
		// Any marker except -1 means a parameters object follows; a new SpreadChargeParameters is
		// created and filled in place by readInline.
		if (in.readByte() != -1) {
			self.chargeParameters = new SpreadChargeParameters();
			SpreadChargeParameters.readInline(in, self.chargeParameters);
		} else {
			self.chargeParameters = null;
		}
		self.shortOptionMinimum = in.readDouble();
		self.maintenanceFactor = in.readDouble();
		if (in.readByte() != -1) {
			self.deliveryChargeParameters = new SpreadChargeParameters();
			SpreadChargeParameters.readInline(in, self.deliveryChargeParameters);
		} else {
			self.deliveryChargeParameters = null;
		}
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		readContents(in, this);
	}
	
	public static void readInline(ObjectInputStream in, CombinedCommodity self) throws IOException, ClassNotFoundException {
		readContents(in, self);
	}

	private static long prepareFlags(CombinedCommodity self) {
		long flags = 0;
		return flags;
	}
}
