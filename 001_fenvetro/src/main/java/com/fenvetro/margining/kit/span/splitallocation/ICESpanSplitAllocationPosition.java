/*
 * Describes one position as a contract code, instrument type, expiration day id and strike price,
 * and writes these values by hand during Java serialization. All four fields are transient, so
 * default serialization writes none of them. writeObject and readObject pass the work to
 * writeContents and readContents, which must keep the same field order.
 * ICESpanSplitAllocationRecord writes its positions through writeInline and reads them with
 * readInline into an instance built by the no-argument constructor.
 */
package com.fenvetro.margining.kit.span.splitallocation;

import com.fenvetro.io.IOUtil;
import com.fenvetro.margining.MarginableInstrumentType;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Auxiliary class that determines a position within a contract.
 * It is used in {@link ICESpanSplitAllocationParameters}.
 */
public class ICESpanSplitAllocationPosition implements Serializable {
	private static final long serialVersionUID = -6295909906252262204L;

	/**
	 * Key under which ICESpanSplitAllocationParameters groups records, on the original or the
	 * mapped side.
	 */
	private transient String contractCode;
	private transient MarginableInstrumentType contractType;
	private transient int expirationDayId;
	private transient double strikePrice;

	/**
	 * Leaves every field at its default until readContents or readInline fills them in.
	 */
	public ICESpanSplitAllocationPosition() {
		// Needed for serialization
	}

	public ICESpanSplitAllocationPosition(String contractCode, MarginableInstrumentType contractType,
		int expirationDayId, double strikePrice)
	{
		this.contractCode = contractCode;
		this.contractType = contractType;
		this.expirationDayId = expirationDayId;
		this.strikePrice = strikePrice;
	}

	public String getContractCode() {
		return contractCode;
	}

	public MarginableInstrumentType getContractType() {
		return contractType;
	}

	public int getExpirationDayId() {
		return expirationDayId;
	}

	public double getStrikePrice() {
		return strikePrice;
	}

	/**
	 * Order written: contract code as a UTF string, instrument type as a full serialized object,
	 * day id as a compact int, then strike as a raw double. readContents reads back in exactly
	 * this order, so reordering either side breaks streams already written.
	 */
	public static void writeContents(ObjectOutputStream out, ICESpanSplitAllocationPosition self) throws IOException {
		// String contractCode
		IOUtil.writeUTFString(out, self.contractCode);
		// MarginableInstrumentType contractType
		out.writeObject(self.contractType);
		// int expirationDayId
		IOUtil.writeCompactInt(out, self.expirationDayId);
		// double strikePrice
		out.writeDouble(self.strikePrice);
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		ICESpanSplitAllocationPosition.writeContents(out, this);
	}

	/**
	 * With checkClass set, a subclass instance is refused, because ICESpanSplitAllocationRecord
	 * always reads a position back as this exact class.
	 */
	public static void writeInline(ObjectOutputStream out, ICESpanSplitAllocationPosition self, boolean checkClass) throws IOException {
		if (checkClass && ICESpanSplitAllocationPosition.class != self.getClass()) {
			throw new UnsupportedOperationException("EGEN: Error: attempt of subclass inlining.");
		}
		writeContents(out, self);
	}

	public static void readContents(ObjectInputStream in, ICESpanSplitAllocationPosition self) throws IOException, ClassNotFoundException {
		// String contractCode
		self.contractCode = IOUtil.readUTFString(in);
		// MarginableInstrumentType contractType
		self.contractType = (MarginableInstrumentType) in.readObject();
		// int expirationDayId
		self.expirationDayId = IOUtil.readCompactInt(in);
		// double strikePrice
		self.strikePrice = in.readDouble();
	}

	@SuppressWarnings("ReplaceNullCheck")
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		ICESpanSplitAllocationPosition.readContents(in, this);
	}

	public static void readInline(ObjectInputStream in, ICESpanSplitAllocationPosition self) throws IOException, ClassNotFoundException {
		readContents(in, self);
	}

	private static long prepareFlags(ICESpanSplitAllocationPosition self) {
		long flags = 0L;
		return flags;
	}
}
