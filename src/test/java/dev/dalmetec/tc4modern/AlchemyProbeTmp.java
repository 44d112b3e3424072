package dev.dalmetec.tc4modern;

import org.junit.jupiter.api.Test;
import standin.Launcher;
import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;

class AlchemyProbeTmp {
    @Test
    void audits() {
        Launcher.start(false);
        var empty = WandParts.make(WandParts.CAPS.get("gold"), WandParts.RODDEFS.get("greatwood"));
        var wand = empty.copy();
        for (var aspect : Aspect.getPrimalAspects()) System.out.println("ADD " + WandData.add(wand, aspect, 50, true));
        System.out.println("CAP " + WandData.capacity(wand) + " fire " + WandData.get(wand, Aspect.FIRE) + " mod " + WandData.craftingModifier(wand, Launcher.player(), Aspect.FIRE));
        System.out.println("PAY " + WandData.consumeCrafting(wand, new AspectList().add(Aspect.FIRE, 50).add(Aspect.EARTH, 50), false, Launcher.player()));
    }
}
