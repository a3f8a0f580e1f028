/*
 * Holds an intracommodity spread charge whose legs name contract months rather than tiers.
 * mapToChargeSpread converts it to a ChargeSpread by looking up each leg's month in a
 * month-to-tier map, keeping the priority, rate, side and delta. The serialized layout follows
 * ChargeSpread's pattern, except that the rate travels as a Decimal-composed compact int, there is
 * no second rate, and leg deltas are compact ints.
 */
package com.fenvetro.margining.kit.span;

import com.fenvetro.io.IOUtil;
import com.fenvetro.qd.util.Decimal;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class SeriesIntracommoditySpreadCharge implements Serializable {
	private static final long serialVersionUID = 568747355169674267L;
	/**
	 * Stored in the result's rate2 by mapToChargeSpread, where it widens to -1.0 instead of the
	 * default 0.0.
	 */
	private static final int INVALID_DELIVERY_CHARGE = -1;

	private transient int priority;
	private transient double rate;
	private transient ArrayList<Leg> legs;
	
	public SeriesIntracommoditySpreadCharge() {}

	public SeriesIntracommoditySpreadCharge(int priority, double rate, List<Leg> legs) {
		this.priority = priority;
		this.rate = rate;
		this.legs = new ArrayList<>(legs);
	}
	
	public int getPriority() {
		return priority;
	}

	public double getRate() {
		return rate;
	}
	
	public List<Leg> getLegs() {
		return legs;
	}
	
	/**
	 * Each leg becomes a ChargeSpread.Leg with tier monthToTiers.get(contractMonth), the same
	 * side, and the int delta widened to double; for example, with map {"M1": 2}, leg ("M1", 1, 3)
	 * becomes tier 2, side 1, delta 3.0. A month missing from the map yields null, and unboxing it
	 * to int throws NullPointerException.
	 */
	public ChargeSpread mapToChargeSpread(Map<String,Integer> monthToTiers) {
		List<ChargeSpread.Leg> chargeLegs = legs.stream().map(leg -> new ChargeSpread.Leg(monthToTiers.get(leg.contractMonth), leg.side, leg.delta)).collect(Collectors.toList());
		ChargeSpread mappedSpread = new ChargeSpread(priority, rate, chargeLegs);
		mappedSpread.setRate2(INVALID_DELIVERY_CHARGE);

		return mappedSpread;
	}
	
	// ===========================================================
	// Serialization code
	// ===========================================================

	public static void writeContents(ObjectOutputStream out, SeriesIntracommoditySpreadCharge self) throws IOException {
		IOUtil.writeCompactInt(out, self.priority);
		IOUtil.writeCompactInt(out, Decimal.compose(self.rate));
		if (self.legs != null) {
			IOUtil.writeCompactInt(out, self.legs.size());
			for (Leg leg : self.legs) {
				if (leg != null) {
					out.writeByte(0);
					Leg.writeInline(out, leg, true);
				} else {
					out.writeByte(-1);
				}
			}
		} else {
			IOUtil.writeCompactInt(out, -1);
		}
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		writeContents(out, this);
	}
	
	public static void writeInline(ObjectOutputStream out, SeriesIntracommoditySpreadCharge self, boolean checkClass) throws IOException {
		// Refuses subclasses when checkClass is true, because readContents fills only the fields
		// of this class and the stream records no class.
		if (checkClass && SeriesIntracommoditySpreadCharge.class != self.getClass()) {
			throw new UnsupportedOperationException("EGEN: Error: attempt of subclass inlining.");
		}
		writeContents(out, self);
	}

	public static void readContents(ObjectInputStream in, SeriesIntracommoditySpreadCharge self) throws IOException, ClassNotFoundException {
		self.priority = IOUtil.readCompactInt(in);
		self.rate = Decimal.toDouble(IOUtil.readCompactInt(in));
		int legsSize = IOUtil.readCompactInt(in);
		// -1 marks a null list, and legs is then left unchanged.
		if (legsSize != -1) {
			self.legs = new ArrayList<>();
			for (int i = 0; i < legsSize; i++) {
				Leg element = null;
				// A marker other than -1 means a leg follows; a fresh Leg is filled in place.
				if (in.readByte() != -1) {
					element = new Leg();
					Leg.readInline(in, element);
				} else {
					element = null;
				}
				self.legs.add(element);
			}
		}
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		readContents(in, this);
	}
	
	public static void readInline(ObjectInputStream in, SeriesIntracommoditySpreadCharge self) throws IOException, ClassNotFoundException {
		readContents(in, self);
	}

	private static long prepareFlags(SeriesIntracommoditySpreadCharge self) {
		long flags = 0;
		return flags;
	}
	
	/**
	 * One leg keyed by contract month. delta is an int here, unlike the double in
	 * ChargeSpread.Leg. It is written as a UTF string and two compact ints, in the same order
	 * readContents reads them back.
	 */
	public static class Leg implements Serializable {
		private static final long serialVersionUID = 412368193478670981L;

		transient String contractMonth;
		transient int side;
		transient int delta;

		public Leg() {}

		public Leg(String contractMonth, int side, int delta) {
			this.contractMonth = contractMonth;
			this.side = side;
			this.delta = delta;
		}

		public String getContractMonth() {
			return contractMonth;
		}

		public int getSide() {
			return side;
		}

		public int getDelta() {
			return delta;
		}

		// ===========================================================
		// Serialization code
		// ===========================================================

		public static void writeContents(ObjectOutputStream out, SeriesIntracommoditySpreadCharge.Leg self) throws IOException {
			IOUtil.writeUTFString(out, self.contractMonth);
			IOUtil.writeCompactInt(out, self.side);
			IOUtil.writeCompactInt(out, self.delta);
		}

		private void writeObject(ObjectOutputStream out) throws IOException {
			writeContents(out, this);
		}

		public static void writeInline(ObjectOutputStream out, SeriesIntracommoditySpreadCharge.Leg self, boolean checkClass) throws IOException {
			if (checkClass && SeriesIntracommoditySpreadCharge.Leg.class != self.getClass()) {
				throw new UnsupportedOperationException("EGEN: Error: attempt of subclass inlining.");
			}
			writeContents(out, self);
		}

		public static void readContents(ObjectInputStream in, SeriesIntracommoditySpreadCharge.Leg self) throws IOException, ClassNotFoundException {
			self.contractMonth = IOUtil.readUTFString(in);
			self.side = IOUtil.readCompactInt(in);
			self.delta = IOUtil.readCompactInt(in);
		}

		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			readContents(in, this);
		}

		public static void readInline(ObjectInputStream in, SeriesIntracommoditySpreadCharge.Leg self) throws IOException, ClassNotFoundException {
			readContents(in, self);
		}

		private static long prepareFlags(SeriesIntracommoditySpreadCharge.Leg self) {
			long flags = 0;
			return flags;
		}
	}
}
