package com.fenvetro.margining.example;

import com.fenvetro.margining.CoercedStrikeCalculator;
import com.fenvetro.margining.MarginableComposite;
import com.fenvetro.margining.MarginableInstrumentType;
import com.fenvetro.margining.MarginablePricing;
import com.fenvetro.margining.Margining;
import com.fenvetro.margining.kit.MarginableInstrumentFactory;
import com.fenvetro.margining.kit.MarginableMappingFactory;
import com.fenvetro.margining.kit.MarginableOrderFactory;
import com.fenvetro.margining.kit.MarginablePositionFactory;
import com.fenvetro.margining.kit.MarginablePricingFactory;
import com.fenvetro.margining.kit.MarginingDissectionValue;
import com.fenvetro.margining.kit.MarginingParametersFactory;

import java.util.List;

/**
 * Margin and buying-power effect of a covered call (long 100 shares, short 1 call) alone and
 * together with a working order to buy 100 more shares, under the default margin rules.
 */
public class MarginingExample {
    private static final CoercedStrikeCalculator CALC = CoercedStrikeCalculator.DEFAULT;

    public static void main(String[] args) {
        // Kit instruments carry their coerced strike, so the DEFAULT calculator is never asked.
        var stock = new MarginableInstrumentFactory(MarginableInstrumentType.STOCK, 0, 0, 1, 1);
        var call = new MarginableInstrumentFactory(MarginableInstrumentType.CALL, 110, 20000, 100, 100);

        var position = new MarginablePositionFactory();
        position.add(stock, 100);
        position.add(call, -100);
        var buy = new MarginableOrderFactory();
        buy.setOrderId(1);
        buy.add(stock, 100);

        // Component prices follow the order of the mapping: the stock, then the call.
        var out = new MarginableMappingFactory();
        out.addAll(position);
        out.addAll(buy);
        var pricing = new MarginablePricingFactory(2);
        pricing.setUnderlyingPrice(100);
        pricing.setComponentPrice(0, 100);
        pricing.setComponentPrice(1, 2.5);

        var params = new MarginingParametersFactory();
        var margining = Margining.getInstance(CALC);
        print("Position", margining.regroupPosition(params, pricing, position).getDissection(), pricing, position);
        print("Position with the buy order", margining.regroupCollection(params, out, pricing, position, List.of(buy))
                .getDissection(), pricing, out);
    }

    private static void print(String title, MarginingDissectionValue dissection, MarginablePricing pricing,
                              MarginableComposite composite) {
        System.out.println(title + ":");
        System.out.println("  margin     " + dissection.getMargin(pricing, composite, CALC));
        System.out.println("  BP effect  " + dissection.getBPEffect(pricing, composite, CALC));
        System.out.println("  dissection " + dissection);
    }
}
