/*
 * Converts SPAN margin parameters (scan ranges, product sets, spread tiers, inter- and
 * intra-commodity spreads and delivery charges) to and from delimited strings kept in database
 * columns. It also builds spread charge parameters from one JDBC result row. Each encoder has a
 * matching decoder that splits on the same separators: ";" between entries, "," or ":" within an
 * entry, and "%" between delivery-charge sections. All methods are static and keep no shared
 * state; date formatters are created per call.
 */
package com.fenvetro.margining.kit.span;

import com.fenvetro.margining.kit.span.data.ScanRange;
import com.fenvetro.tos.util.FuturesExpiration;

import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.StringJoiner;
import java.util.TimeZone;

/**
 * SpanParametersDBEncoder encodes SPAN parameters to string presentation: that string is stored in DB.
 */
public class SpanParametersDBEncoder {

	/**
	 * Marks an open start or end of a range in encoded strings, or the whole range when it stands
	 * alone.
	 */
	public static final String WILDCARD = "*";

	/**
	 * The legacy form "value=contract,contract;..." is picked when there is no "-" but there is a
	 * ","; for example "2.0=A,B" is legacy. A legacy entry with a single contract has no comma, so
	 * it goes to SpanRanges.valueOf instead.
	 */
	public static SpanRanges decodeSpanScanRanges(String value) {
		if (!value.contains("-") && value.contains(",")) {
			Map<String, ScanRange> oldRanges = oldDecodeSpanScanRanges(value);
			return new SpanRanges(oldRanges);
		} else {
			return SpanRanges.valueOf(value, true);
		}
	}

	private static Map<String, ScanRange> oldDecodeSpanScanRanges(String value) {
		Map<String, ScanRange> scanRanges = new HashMap<>();
		String[] rangeStrings = value.split(";");
		for (String rangeString : rangeStrings) {
			String[] pair = rangeString.split("=");
			String scanRangeStr = pair[0];
			ScanRangeQuotationMethod quotationMethod = ScanRangeQuotationMethod.ABSOLUTE;
			// A trailing P marks a percentage quote; "2.5P" becomes 2.5 with PERCENTAGE, and "2.5"
			// becomes 2.5 with ABSOLUTE.
			if (scanRangeStr.endsWith("P")) {
				quotationMethod = ScanRangeQuotationMethod.PERCENTAGE;
				scanRangeStr = scanRangeStr.substring(0, scanRangeStr.length() - 1);
			}
			double scanRange = Double.valueOf(scanRangeStr);
			// Every listed contract gets its own ScanRange, and a contract repeated in a later
			// entry overwrites the earlier one. An entry without "=" throws
			// ArrayIndexOutOfBoundsException here.
			String[] contracts = pair[1].split(",");
			for(String contract : contracts) {
				scanRanges.put(contract, new ScanRange(scanRange, quotationMethod));
			}
		}
		return scanRanges;
	}

	public static String encodeSpanScanRanges(SpanRanges scanRanges) {
		SortedMap<SpanRange, ScanRange> ranges = scanRanges.getRanges();
		// When the wildcard range is present, only it is written and every other entry is dropped.
		if (ranges.containsKey(SpanRange.WILDCARD_RANGE)) {
			return encodeSpanRange(SpanRange.WILDCARD_RANGE, ranges.get(SpanRange.WILDCARD_RANGE));
		}

		// Entries are joined in the sorted map's key order.
		StringJoiner spanRangesJoiner = new StringJoiner(";");
		for (Map.Entry<SpanRange, ScanRange> entry : ranges.entrySet()) {
			spanRangesJoiner.add(encodeSpanRange(entry.getKey(), entry.getValue()));
		}

		return spanRangesJoiner.toString();
	}

	public static String encodeSpanRange(SpanRange range, ScanRange rangeValue) {
		StringBuilder builder = new StringBuilder();
		// A null value is written as "NaN". For example, 2.5 percent from an open start to some
		// expiry encodes as "2.5P=*-" followed by that expiry string.
		Double rawValue = (rangeValue == null) ? Double.NaN : rangeValue.getRawRange();
		builder.append(rawValue);
		if (rangeValue != null && rangeValue.getQuotationMethod() == ScanRangeQuotationMethod.PERCENTAGE) {
			builder.append("P");
		}
		builder.append("=");
		// Identity comparison: only the shared WILDCARD_RANGE instance encodes as a bare "*".
		if (range == SpanRange.WILDCARD_RANGE) {
			builder.append(WILDCARD);
		} else {
			builder.append(range.isWildcardStart() ? WILDCARD : FuturesExpiration.decode(range.getStartYearMonthId()).toExpirationString())
				.append("-")
				.append(range.isWildcardEnd() ? WILDCARD : FuturesExpiration.decode(range.getEndYearMonthId()).toExpirationString());
		}
		return builder.toString();
	}

	public static String encodeSpanProducts(Set<String> products) {
		StringJoiner productsJoiner = new StringJoiner(";");
		// Order follows the set's iteration order, and an empty set yields "".
		products.forEach(productsJoiner::add);
		return productsJoiner.toString();
	}

	public static Set<String> decodeSpanProducts(String products) {
		// Splitting "" yields one empty token, so an empty string decodes to a set holding "".
		return new HashSet<>(Arrays.asList(products.split(";")));
	}

	/**
	 * Columns are read by position: 5 is the maintenance ratio, 6 the method name, 7 the tiers, 8
	 * the spreads without rate2, and 9 a CLOB of intra spreads. A null or empty CLOB gives an
	 * empty list, and CLOB offsets start at 1.
	 */
	public static SpreadChargeParameters decodeSpreadChargeParameters(ResultSet rs) throws SQLException {
		Clob clob = rs.getClob(9);
		return new SpreadChargeParameters(
				SpreadChargeParameters.SpreadChargeMethod.valueOf(rs.getString(6)),
				rs.getDouble(5),
				decodeSpanTiers(rs.getString(7)),
				decodeSpanSpreads(rs.getString(8), false),
				decodeSpanIntraSpreads((clob == null || clob.length() <= 0) ? null :
					clob.getSubString(1, (int) clob.length())));
	}

	public static List<SpreadChargeParameters.Tier> decodeSpanTiers(String s) {
		if (s == null || s.isEmpty())
			return Collections.emptyList();
		// GMT keeps the yyyyMMdd day from shifting with the server's time zone; the encoder uses
		// the same setting.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		String[] tokens = s.split(";");
		List<SpreadChargeParameters.Tier> tiers = new ArrayList<>();
		for (String t : tokens) {
			// Each tier is "number,start,end", for example "1,20240101,20241231". A bad date skips
			// the tier, but a bad number throws NumberFormatException.
			String[] fields = t.split(",");
			try {
				tiers.add(
						new SpreadChargeParameters.Tier(
								Integer.valueOf(fields[0]),
								format.parse(fields[1]).getTime(),
								format.parse(fields[2]).getTime()));
			} catch (ParseException e) {
				// tiers with unparsable dates are skipped
			}
		}
		return tiers;
	}

	public static String encodeSpanTiers(List<SpreadChargeParameters.Tier> tiers) {
		StringBuilder sb = new StringBuilder();
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		//end times are capped at about 100 years from now: 100L * 365 * 24 * 60 * 60 * 1000
		final long endTimeCap = System.currentTimeMillis() + 3153600000000L;
		for (SpreadChargeParameters.Tier t : tiers) {
			if (sb.length() > 0)
				sb.append(';');
			sb.append(t.getNumber()).append(',');
			sb.append(format.format(t.getStartTime())).append(',');
			// End times at or past the cap are written as the cap date, so open-ended sentinels
			// such as Long.MAX_VALUE become a date about a century ahead.
			if (t.getEndTime() >= endTimeCap) {
				sb.append(format.format(endTimeCap));
			} else {
				sb.append(format.format(t.getEndTime()));
			}
		}
		return sb.toString();
	}

	/**
	 * Each spread is "priority:rate[:rate2]" followed by leg triples "tier:side:delta". Without
	 * rate2, "1:0.5:1:1:1.0:2:-1:1.0" gives priority 1, rate 0.5 and legs (1,1,1.0) and
	 * (2,-1,1.0). The flag must match the one used when encoding.
	 */
	public static List<ChargeSpread> decodeSpanSpreads(String s, boolean rate2included) {
		if (s == null || s.isEmpty())
			return Collections.emptyList();
		List<ChargeSpread> spreads = new ArrayList<>();
		String[] tokens = s.split(";");
		for (String t : tokens) {
			String[] fields = t.split(":");
			List<ChargeSpread.Leg> legs = new ArrayList<>();
			int fieldStart = 2;
			if (rate2included) fieldStart = 3;
			// A trailing incomplete triple throws ArrayIndexOutOfBoundsException.
			for (int i = fieldStart; i < fields.length; i += 3) {
				legs.add(new ChargeSpread.Leg(
					Integer.valueOf(fields[i]),
					Integer.valueOf(fields[i + 1]),
					Double.valueOf(fields[i + 2])));
			}
			ChargeSpread chargeSpread = new ChargeSpread(
					Integer.valueOf(fields[0]),
					Double.valueOf(fields[1]),
					legs);
			if (rate2included) {
				chargeSpread.setRate2(Double.valueOf(fields[2]));
			}
			spreads.add(chargeSpread);
		}
		return spreads;
	}

	public static List<SeriesIntracommoditySpreadCharge> decodeSpanIntraSpreads(String s) {
		if (s == null || s.isEmpty())
			return Collections.emptyList();
		List<SeriesIntracommoditySpreadCharge> spreads = new ArrayList<>();
		String[] tokens = s.split(";");
		for (String t : tokens) {
			String[] fields = t.split(":");
			List<SeriesIntracommoditySpreadCharge.Leg> legs = new ArrayList<>();
			// Intra-spread legs are "contractMonth:side:delta", with the month kept as text and
			// the side and delta parsed as integers.
			for (int i = 2; i < fields.length; i += 3) {
				legs.add(new SeriesIntracommoditySpreadCharge.Leg(
					fields[i],
					Integer.valueOf(fields[i + 1]),
					Integer.valueOf(fields[i + 2])));
			}
			spreads.add(new SeriesIntracommoditySpreadCharge(
				Integer.valueOf(fields[0]),
				Double.valueOf(fields[1]),
				legs));
		}
		return spreads;
	}

	/**
	 * Writes the layout that decodeSpanSpreads reads, adding rate2 only when the flag is set.
	 */
	public static String encodeSpanSpreads(List<ChargeSpread> spreads, boolean rate2included) {
		StringBuilder sb = new StringBuilder();
		for (ChargeSpread s : spreads) {
			if (sb.length() > 0)
				sb.append(';');
			sb.append(s.getPriority()).append(':');
			sb.append(s.getRate());
			if (rate2included) {
				sb.append(':');
				sb.append(s.getRate2());
			}
			for (ChargeSpread.Leg l : s.getLegs()) {
				sb.append(':');
				sb.append(l.getTier()).append(':');
				sb.append(l.getSide()).append(':');
				sb.append(l.getDelta());
			}
		}
		return sb.toString();
	}

	/**
	 * Writes the layout that decodeSpanIntraSpreads reads, with the contract month as the first
	 * field of each leg.
	 */
	public static String encodeSpanIntraSpreads(List<SeriesIntracommoditySpreadCharge> spreads) {
		StringBuilder sb = new StringBuilder();
		for (SeriesIntracommoditySpreadCharge s : spreads) {
			if (sb.length() > 0)
				sb.append(';');
			sb.append(s.getPriority()).append(':');
			sb.append(s.getRate());
			for (SeriesIntracommoditySpreadCharge.Leg l : s.getLegs()) {
				sb.append(':');
				sb.append(l.getContractMonth()).append(':');
				sb.append(l.getSide()).append(':');
				sb.append(l.getDelta());
			}
		}
		return sb.toString();
	}

	/**
	 * Prevents instantiation, since every member is static.
	 */
	private SpanParametersDBEncoder() {
	}

	public static String encodeDeliveryCharges(SpreadChargeParameters deliveryChargeParameters) {
		StringBuilder sb = new StringBuilder();
		// Four '%'-separated sections: method name, ratio, tiers, and spreads with rate2. Empty
		// lists leave their sections empty.
		sb.append(deliveryChargeParameters.getChargeMethod().name()).append('%');
		sb.append(deliveryChargeParameters.getInitialMaintenanceRatio()).append('%');
		sb.append(encodeSpanTiers(deliveryChargeParameters.getTiers())).append("%");
		sb.append(encodeSpanSpreads(deliveryChargeParameters.getSpreads(), true));
		return sb.toString();
	}

	public static SpreadChargeParameters decodeDeliveryCharges(String s) {
		if (s == null)
			return null;
		// A limit of -1 keeps trailing empty tokens, so "X%1.0%%" still yields four tokens and
		// tokens[3] exists.
		String[] tokens = s.split("%", -1);
		SpreadChargeParameters.SpreadChargeMethod chargeMethod = SpreadChargeParameters.SpreadChargeMethod.valueOf(tokens[0]);
		double initialMaintenanceRatio = Double.valueOf(tokens[1]);
		// With method NONE, the tier and spread sections are ignored and all lists come back
		// empty.
		if (chargeMethod == SpreadChargeParameters.SpreadChargeMethod.NONE)
			return new SpreadChargeParameters(
				SpreadChargeParameters.SpreadChargeMethod.NONE,
				initialMaintenanceRatio,
				Collections.EMPTY_LIST, Collections.EMPTY_LIST, Collections.EMPTY_LIST);
		List<SpreadChargeParameters.Tier> tiers = decodeSpanTiers(tokens[2]);
		List<ChargeSpread> chargeSpreads = decodeSpanSpreads(tokens[3], true);
		// This format stores no intra spreads, so they always decode as empty.
		return new SpreadChargeParameters(chargeMethod, initialMaintenanceRatio, tiers, chargeSpreads, Collections.EMPTY_LIST);
	}

}
