/*
 * Holds one spread charge: a priority, a rate, a second rate and a list of legs, each leg giving a
 * tier, a side and a delta. isSameTier checks whether all legs share the first leg's tier and
 * caches the answer on the object. Every instance field is transient, so Java serialization
 * carries only what writeContents writes, and readContents must read the same fields in the same
 * order. Nested legs are written inline, each behind a one-byte presence marker.
 */
package com.fenvetro.margining.kit.span;

import com.fenvetro.io.IOUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class ChargeSpread implements Serializable {
	private static final long serialVersionUID = -1879346118343538597L;

	private transient int priority;
	transient double rate;
	transient double rate2;
	/**
	 * Filled from a copy of the caller's list in the constructor, but getLegs hands out this list
	 * itself, so changes made through it reach the spread.
	 */
	transient ArrayList<Leg> legs;
	
	/**
	 * Null until isSameTier first runs and never cleared afterwards, so later edits to legs are
	 * not reflected. Being transient, it is also null again on a deserialized instance, which
	 * makes that instance recompute it.
	 */
	@Nullable
	private volatile transient Boolean isSameTier;
	
	public ChargeSpread() {}

	/**
	 * rate2 stays at 0.0 here; callers such as mapToChargeSpread set it afterwards through
	 * setRate2.
	 */
	public ChargeSpread(int priority, double rate, List<ChargeSpread.Leg> legs) {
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

	public double getRate2() {
		return rate2;
	}

	public void setRate2(double rate2) {
		this.rate2 = rate2;
	}
	
	/**
	 * Compares each leg's tier with the first leg's and stops at the first mismatch; for example,
	 * tiers 1, 1, 2 give false on the third leg, and a single leg gives true. Needs at least one
	 * leg, because get(0) throws on an empty list.
	 */
	public boolean isSameTier() {
		if (isSameTier == null) {
			boolean same = true;
			ChargeSpread.Leg firstLeg = legs.get(0);
			for (int i = 1, n = legs.size(); i < n && same; i++) {
				ChargeSpread.Leg leg = legs.get(i);
				same = leg.getTier() == firstLeg.getTier();
			}
			isSameTier = same;
		}
		return isSameTier;
	}
	// ===========================================================
	// Serialization code
	// ===========================================================

	public static void writeContents(ObjectOutputStream out, ChargeSpread self) throws IOException {
		// Layout: compact-int priority, rate and rate2 as raw doubles, then a compact-int leg
		// count, or -1 for a null list. Each leg follows byte 0 if present or byte -1 if null, so
		// two non-null legs give count 2, then 0 and a leg, then 0 and a leg.
		IOUtil.writeCompactInt(out, self.priority);
		out.writeDouble(self.rate);
		out.writeDouble(self.rate2);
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
	
	/**
	 * With checkClass true a subclass is refused, because the inline form records no class or
	 * subclass fields and readInline only fills a plain ChargeSpread.
	 */
	public static void writeInline(ObjectOutputStream out, ChargeSpread self, boolean checkClass) throws IOException {
		if (checkClass && ChargeSpread.class != self.getClass()) {
			throw new UnsupportedOperationException("EGEN: Error: attempt of subclass inlining.");
		}
		writeContents(out, self);
	}

	public static void readContents(ObjectInputStream in, ChargeSpread self) throws IOException, ClassNotFoundException {
		self.priority = IOUtil.readCompactInt(in);
		self.rate = in.readDouble();
		self.rate2 = in.readDouble();
		int legsSize = IOUtil.readCompactInt(in);
		// On -1 legs is left as it was, which is null on a freshly created instance.
		if (legsSize != -1) {
			self.legs = new ArrayList<>();
			for (int i = 0; i < legsSize; i++) {
				Leg element = null;
				// Any byte other than -1 counts as present, matching the 0 that writeContents
				// writes.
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
	
	public static void readInline(ObjectInputStream in, ChargeSpread self) throws IOException, ClassNotFoundException {
		readContents(in, self);
	}

	private static long prepareFlags(ChargeSpread self) {
		long flags = 0;
		return flags;
	}
	
	/**
	 * One leg of the spread; tier is the value isSameTier compares. It is written as two compact
	 * ints and a raw double, in the order tier, side, delta.
	 */
	public static class Leg implements Serializable {
		private static final long serialVersionUID = -8903941751513773910L;

		transient int tier;
		transient int side;
		transient double delta;
		
		public Leg() {}

		public Leg(int tier, int side, double delta) {
			this.tier = tier;
			this.side = side;
			this.delta = delta;
		}

		public int getTier() {
			return tier;
		}

		public int getSide() {
			return side;
		}

		public double getDelta() {
			return delta;
		}

		// ===========================================================
		// Serialization code
		// ===========================================================

		public static void writeContents(ObjectOutputStream out, ChargeSpread.Leg self) throws IOException {
			IOUtil.writeCompactInt(out, self.tier);
			IOUtil.writeCompactInt(out, self.side);
			out.writeDouble(self.delta);
		}

		private void writeObject(ObjectOutputStream out) throws IOException {
			writeContents(out, this);
		}

		public static void writeInline(ObjectOutputStream out, ChargeSpread.Leg self, boolean checkClass) throws IOException {
			if (checkClass && ChargeSpread.Leg.class != self.getClass()) {
				throw new UnsupportedOperationException("EGEN: Error: attempt of subclass inlining.");
			}
			writeContents(out, self);
		}

		/**
		 * Must read tier, side and delta in the same order that writeContents writes them.
		 */
		public static void readContents(ObjectInputStream in, ChargeSpread.Leg self) throws IOException, ClassNotFoundException {
			self.tier = IOUtil.readCompactInt(in);
			self.side = IOUtil.readCompactInt(in);
			self.delta = in.readDouble();
		}

		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			readContents(in, this);
		}

		public static void readInline(ObjectInputStream in, ChargeSpread.Leg self) throws IOException, ClassNotFoundException {
			readContents(in, self);
		}

		private static long prepareFlags(ChargeSpread.Leg self) {
			long flags = 0;
			return flags;
		}
	}
}
