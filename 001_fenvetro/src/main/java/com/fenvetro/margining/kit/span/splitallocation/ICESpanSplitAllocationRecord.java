/*
 * Pairs an original position with its mapped position and a delta, and writes them by hand during
 * Java serialization. The fields are transient, so writeObject and readObject pass the work to
 * writeContents and readContents. Each position is preceded by a marker byte so that a null
 * position survives the round trip. Its data is written inline through
 * ICESpanSplitAllocationPosition rather than as a separate serialized object.
 * ICESpanSplitAllocationParameters uses the contract codes of both positions to index its records.
 */
package com.fenvetro.margining.kit.span.splitallocation;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Auxiliary class that represents a single allocated split position.
 * It is used in {@link ICESpanSplitAllocationParameters}.
 */
public class ICESpanSplitAllocationRecord implements Serializable {
	private static final long serialVersionUID = -5122535038504542746L;

	/**
	 * May be null. ICESpanSplitAllocationParameters then leaves the record out of its index by
	 * original contract code, and a null mapped position is left out of the mapped index in the
	 * same way.
	 */
	private transient ICESpanSplitAllocationPosition originalPosition;
	private transient ICESpanSplitAllocationPosition mappedPosition;
	private transient double delta;

	public ICESpanSplitAllocationRecord() {
		// Needed for serialization
	}

	public ICESpanSplitAllocationRecord(ICESpanSplitAllocationPosition originalPosition,
		ICESpanSplitAllocationPosition mappedPosition, double delta)
	{
		this.originalPosition = originalPosition;
		this.mappedPosition = mappedPosition;
		this.delta = delta;
	}

	public ICESpanSplitAllocationPosition getOriginalPosition() {
		return originalPosition;
	}

	public ICESpanSplitAllocationPosition getMappedPosition() {
		return mappedPosition;
	}

	public double getDelta() {
		return delta;
	}

	/**
	 * Layout: marker and original position, marker and mapped position, then delta as a double. A
	 * marker of 0 means a position follows, and -1 means null with nothing following.
	 */
	public static void writeContents(ObjectOutputStream out, ICESpanSplitAllocationRecord self) throws IOException {
		// ICESpanSplitAllocationPosition originalPosition
		if (self.originalPosition != null) {
			out.writeByte(0);
			ICESpanSplitAllocationPosition.writeInline(out, self.originalPosition, true);
		} else {
			out.writeByte(-1);
		}
		// ICESpanSplitAllocationPosition mappedPosition
		if (self.mappedPosition != null) {
			out.writeByte(0);
			ICESpanSplitAllocationPosition.writeInline(out, self.mappedPosition, true);
		} else {
			out.writeByte(-1);
		}
		// double delta
		out.writeDouble(self.delta);
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		ICESpanSplitAllocationRecord.writeContents(out, this);
	}

	public static void writeInline(ObjectOutputStream out, ICESpanSplitAllocationRecord self, boolean checkClass) throws IOException {
		if (checkClass && ICESpanSplitAllocationRecord.class != self.getClass()) {
			throw new UnsupportedOperationException("EGEN: Error: attempt of subclass inlining.");
		}
		writeContents(out, self);
	}

	public static void readContents(ObjectInputStream in, ICESpanSplitAllocationRecord self) throws IOException, ClassNotFoundException {
		// ICESpanSplitAllocationPosition originalPosition
		if (in.readByte() != -1) {
			self.originalPosition = new ICESpanSplitAllocationPosition();
			ICESpanSplitAllocationPosition.readInline(in, self.originalPosition);
		} else {
			self.originalPosition = null;
		}
		// ICESpanSplitAllocationPosition mappedPosition
		if (in.readByte() != -1) {
			self.mappedPosition = new ICESpanSplitAllocationPosition();
			ICESpanSplitAllocationPosition.readInline(in, self.mappedPosition);
		} else {
			self.mappedPosition = null;
		}
		// double delta
		self.delta = in.readDouble();
	}

	@SuppressWarnings("ReplaceNullCheck")
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		ICESpanSplitAllocationRecord.readContents(in, this);
	}

	public static void readInline(ObjectInputStream in, ICESpanSplitAllocationRecord self) throws IOException, ClassNotFoundException {
		readContents(in, self);
	}

	private static long prepareFlags(ICESpanSplitAllocationRecord self) {
		long flags = 0L;
		return flags;
	}
}
