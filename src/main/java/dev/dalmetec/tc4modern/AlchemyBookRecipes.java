/*
 * Builds a fixed table of alchemy recipe pages for the research book, keyed by page name, and
 * turns their ingredient ids into book icons. The static block fills the table at class load
 * through add and cost. icon resolves each id to an item, model or sprite icon. draw looks a page
 * up and lays it out as either a crucible or an arcane grid with its aspect cost. audit walks
 * every page's output and inputs and throws on the first model, texture or item that cannot be
 * resolved. The two jar label pages are drawn by hand instead of from the table.
 */
package dev.dalmetec.tc4modern;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.world.item.ItemStack;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;

final class AlchemyBookRecipes {
    /**
     * Output and every input value are ids passed to icon. pattern holds grid rows separated by
     * "/", and each character is looked up in inputs; characters with no entry, such as spaces,
     * leave an empty cell.
     */
    record Page(String output, String pattern, Map<Character, String> inputs, AspectList cost, boolean crucible) {}
    /**
     * Insertion order is kept, so audit visits pages in the order the static block adds them.
     */
    private static final Map<String, Page> PAGES = new LinkedHashMap<>();
    static { add("BathSalts","salts","S","S","salis_mundus",cost(Aspect.MIND,6,Aspect.AURA,6,Aspect.ORDER,6,Aspect.HEAL,6),true); add("SaneSoap","soap","T","T","@tallowblock",cost(Aspect.MIND,16,Aspect.ELDRITCH,16,Aspect.ORDER,16,Aspect.HEAL,16),true); add("ArcaneSpa","@spa","QIQ/SJS/SPS","QISJP","minecraft:quartz_block,minecraft:iron_bars,arcane_stone,warded_jar,minecraft:piston",cost(Aspect.WATER,16,Aspect.ORDER,8,Aspect.EARTH,4),false); add("JarVoid","@jar_void","O/J/P","OJP","minecraft:obsidian,warded_jar,minecraft:ender_pearl",cost(Aspect.WATER,5,Aspect.ENTROPY,15),false); add("Resonator","resonator","I I/INI/ S ","INS","minecraft:iron_ingot,minecraft:quartz,minecraft:stick",cost(Aspect.WATER,5,Aspect.AIR,5),false); add("TubeValve","essentia_valve","TL","TL","essentia_tube,minecraft:lever",cost(Aspect.WATER,5,Aspect.ORDER,5),false); add("TubeFilter","essentia_tube_filter","TF","TF","essentia_tube,vis_filter",cost(Aspect.WATER,5,Aspect.ORDER,16),false); add("TubeRestrict","essentia_tube_restricted","TS","TS","essentia_tube,minecraft:stone",cost(Aspect.WATER,5,Aspect.EARTH,16),false); add("TubeOneway","essentia_tube_oneway","TD","TD","essentia_tube,minecraft:lapis_lazuli",cost(Aspect.WATER,5,Aspect.ORDER,8,Aspect.ENTROPY,8),false); add("TubeBuffer","essentia_buffer","PVP/T T/PRP","PVTR","phial,essentia_valve,essentia_tube,essentia_tube_restricted",cost(Aspect.WATER,5,Aspect.ORDER,5),false); add("AlchemicalConstruct","@alchemyblock","VTF/TWT/FTV","VTFW","essentia_valve,essentia_tube,vis_filter,greatwood_planks",cost(Aspect.WATER,5,Aspect.ORDER,5),false); add("Centrifuge","@centrifuge"," T /ACP/ T ","TACP","essentia_tube,alembic,@alchemyblock,minecraft:piston",cost(Aspect.WATER,5,Aspect.ORDER,5,Aspect.ENTROPY,5),false); add("EssentiaCrystalizer","@crystalizer","IDI/QCQ/WTW","IDQCWT","minecraft:iron_ingot,minecraft:dispenser,balanced_shard,@alchemyblock,minecraft:oak_planks,essentia_tube",cost(Aspect.WATER,5,Aspect.EARTH,15,Aspect.ORDER,5),false); add("MnemonicMatrix","@brainbox","IAI/ABA/IAI","IAB","minecraft:iron_ingot,amber,zombie_brain",cost(Aspect.FIRE,5,Aspect.WATER,5,Aspect.ORDER,5),false); }
    /**
     * Takes alternating Aspect and Integer values, so cost(Aspect.WATER,5,Aspect.AIR,5) adds two
     * entries. An odd count throws ArrayIndexOutOfBoundsException on the last pair, and a value of
     * the wrong type throws ClassCastException.
     */
    private static AspectList cost(Object... values) { AspectList list=new AspectList(); for(int i=0;i<values.length;i+=2) list.add((Aspect)values[i],(Integer)values[i+1]); return list; }
    /**
     * Pairs the i-th letter with the i-th id. More letters than ids throws
     * ArrayIndexOutOfBoundsException, while extra ids are ignored. A repeated letter keeps the
     * later id, and a repeated key replaces the earlier page.
     */
    private static void add(String key,String output,String pattern,String letters,String ingredients,AspectList aspects,boolean crucible) { HashMap<Character,String> map=new HashMap<>(); String[] ids=ingredients.split(","); for(int i=0;i<letters.length();i++) map.put(letters.charAt(i),ids[i]); PAGES.put(key,new Page(output,pattern,map,aspects,crucible)); }

    /**
     * Checks run in a fixed order: four @-ids mapped to item names, then single named ids, then
     * any remaining @-id as a model, then "resonator" as a sprite. Anything else becomes an item,
     * with "tc4modern:" prefixed when the id has no colon. For example, "minecraft:piston" stays
     * as it is, and "essentia_tube" becomes "tc4modern:essentia_tube".
     */
    static BasicsBookRecipes.Icon icon(String id) {
        if(Map.of("@centrifuge","centrifuge","@crystalizer","essentia_crystalizer","@jar_void","void_jar","@alchemyblock","alchemical_construct").containsKey(id)) return BasicsBookRecipes.Icon.item("tc4modern:"+Map.of("@centrifuge","centrifuge","@crystalizer","essentia_crystalizer","@jar_void","void_jar","@alchemyblock","alchemical_construct").get(id),1);
        if(id.equals("@brainbox")) return BasicsBookRecipes.Icon.item("tc4modern:mnemonic_matrix",1);
        if(id.equals("salts")) return BasicsBookRecipes.Icon.item("tc4modern:bath_salts",1);
        if(id.equals("soap")) return BasicsBookRecipes.Icon.item("tc4modern:sanity_soap",1);
        if(id.equals("@spa")) return BasicsBookRecipes.Icon.item("tc4modern:arcane_spa",1);
        if(id.equals("@tallowblock")) return BasicsBookRecipes.Icon.item("tc4modern:tallow_block",1);
        // The model name is the id without its leading @. Names not listed in the switch fall to
        // the default translation key.
        if(id.startsWith("@")) return BasicsBookRecipes.Icon.model(id.substring(1),switch(id.substring(1)){case "jar_void"->"tile.blockJar.3.name"; case "centrifuge"->"tile.blockTube.2.name";case "crystalizer"->"tile.blockTube.7.name";case "alchemyblock"->"tile.blockMetalDevice.9.name";case "brainbox"->"tile.blockMetalDevice.12.name";case "tallowblock"->"tile.blockCosmeticSolid.5.name";case "spa"->"tile.blockStoneDevice.12.name";case "tube_valve"->"tile.blockTube.1.name";case "tube_restrict"->"tile.blockTube.5.name";case "tube_buffer"->"tile.blockTube.4.name";case "tube_filter"->"tile.blockTube.3.name";default->"tile.blockTube.6.name";});
        if(id.equals("resonator")) return BasicsBookRecipes.Icon.sprite("resonator","item.ItemResonator.name");
        return BasicsBookRecipes.Icon.item(id.contains(":")?id:"tc4modern:"+id,1);
    }
    /**
     * Maps upper-case research keys to icons. THAUMATORIUM gets a texture icon with an empty
     * stack, and unknown keys return null, so callers must handle null.
     */
    static BasicsBookRecipes.Icon researchIcon(String key) { return switch(key){case "BATHSALTS"->icon("salts"); case "SANESOAP"->icon("soap"); case "ARCANESPA"->icon("@spa"); case "DISTILESSENTIA"->icon("alembic");case "TUBES"->icon("essentia_tube");case "TUBEFILTER"->icon("essentia_tube_filter");case "ESSENTIACRYSTAL"->icon("@crystalizer");case "CENTRIFUGE"->icon("@centrifuge"); case "THAUMATORIUM"->new BasicsBookRecipes.Icon(ItemStack.EMPTY,"textures/blocks/alchemyblock.png","tc.research_name.THAUMATORIUM",1,null); case "JARLABEL"->icon("warded_jar"); case "JARVOID"->icon("@jar_void"); default->null;}; }
    /**
     * Needs the client instance with models and resources already loaded. Outputs and inputs are
     * collected with repeats, so the printed count includes shared ingredients more than once.
     */
    static void audit() {
        Minecraft mc=Minecraft.getInstance(); ArrayList<BasicsBookRecipes.Icon> icons=new ArrayList<>();
        for(Page p:PAGES.values()) { icons.add(icon(p.output)); for(String id:p.inputs.values()) icons.add(icon(id)); }
        // Each icon is checked in priority order: model first, then texture, then stack. A model
        // counts as missing when the manager hands back its missing-model instance.
        for(BasicsBookRecipes.Icon icon:icons) if(icon.model()!=null){ BakedModel model=mc.getModelManager().getModel(ModelResourceLocation.standalone(ResearchBookText.texture("book/"+icon.model()))); if(model==mc.getModelManager().getMissingModel()) throw new IllegalStateException("Missing alchemy model "+icon.model()); }
        else if(icon.texture()!=null){ if(mc.getResourceManager().getResource(ResearchBookText.texture(icon.texture())).isEmpty()) throw new IllegalStateException("Missing alchemy texture "+icon.texture()); }
        else if(icon.stack().isEmpty()) throw new IllegalStateException("Missing alchemy ingredient "+icon);
        // Reached only when no check threw.
        System.out.println("TC4_ALCHEMY_BOOK PASS original recipes="+PAGES.size()+" inputs/outputs="+icons.size());
    }
    /**
     * Returns false when there is nothing to draw for the key, which lets the caller handle it
     * instead. Returns true once a layout has been drawn at x,y.
     */
    static boolean draw(GuiGraphics gui,String key,int x,int y) {
        // These three keys are in PAGES and are still checked by audit, but draw returns false for
        // them.
        if(Set.of("BathSalts","SaneSoap","ArcaneSpa").contains(key)) return false;
        // The label icon is drawn on top, and below it a label stack marked with AIR at amount 0.
        if(key.equals("JarLabelNull")) { RecipeBookBridge.title(gui,"recipe.type.workbenchshapeless",x,y); RecipeBookBridge.background(gui,x,y,2,32,60,15,52,52); RecipeBookBridge.background(gui,x,y,20,12,20,3,16,16); BasicsBookRecipes.icon(gui,icon("jar_label"),x+48,y+32); ItemStack marked=icon("jar_label").stack(); EssentiaItems.setAspects(marked,new AspectList().add(Aspect.AIR,0)); RecipeBookBridge.item(gui,marked,x+16,y+76,false); return true; }
        // The shown aspect cycles once per second
        if(key.equals("JarLabelAspect")) { RecipeBookBridge.title(gui,"recipe.type.workbenchshapeless",x,y); RecipeBookBridge.background(gui,x,y,2,32,60,15,52,52); RecipeBookBridge.background(gui,x,y,20,12,20,3,16,16); Aspect a=Aspect.aspects.values().stream().toList().get((int)((System.currentTimeMillis()/1000)%Aspect.aspects.size())); ItemStack label=icon("jar_label").stack(); EssentiaItems.setAspects(label,new AspectList().add(a,0)); RecipeBookBridge.item(gui,label,x+48,y+32,true); RecipeBookBridge.item(gui,EssentiaItems.phialOf(a,8),x+16,y+76,false); BasicsBookRecipes.icon(gui,icon("jar_label"),x+48,y+76); return true; }
        // The title key follows the crucible flag. In the arcane branch, grid cells sit 32 px
        // apart from x+16,y+66. Cost tags sit 18 px apart at y+172 and are centred by (5-size)*8:
        // with 3 aspects the offset is 16, giving x+30, x+48 and x+66.
        Page p=PAGES.get(key); if(p==null) return false; RecipeBookBridge.title(gui,p.crucible?"recipe.type.crucible":"recipe.type.arcane",x,y);
        // The first value in inputs is drawn as the single crucible ingredient. Cost tags fill
        // rows of three, 20 px apart. The second row is shifted 20 px right, and the y argument's
        // n++ advances n after x has used it. For example, n=4 gives x+28+20+20 = x+68 and
        // y+118+20 = y+138.
        if(p.crucible) { RecipeBookBridge.background(gui,x,y+28,0,0,0,3,56,17); RecipeBookBridge.background(gui,x,y+28,0,32,0,20,56,48); RecipeBookBridge.background(gui,x,y+28,21,24,100,84,11,13); BasicsBookRecipes.icon(gui,icon(p.output),x+48,y+36); BasicsBookRecipes.icon(gui,icon(p.inputs.values().iterator().next()),x+26,y+72); int n=0; for(Aspect a:p.cost.getAspectsSorted()) RecipeBookBridge.drawTag(gui,a,p.cost.getAmount(a),x+28+n%3*20+(n/3==1?20:0),y+118+n++/3*20); }
        else { RecipeBookBridge.background(gui,x,y,2,27,112,15,52,52); RecipeBookBridge.background(gui,x,y,20,7,20,3,16,16); BasicsBookRecipes.icon(gui,icon(p.output),x+48,y+22); String[] rows=p.pattern.split("/"); for(int row=0;row<rows.length;row++) for(int col=0;col<rows[row].length();col++) { String id=p.inputs.get(rows[row].charAt(col)); if(id!=null) BasicsBookRecipes.icon(gui,icon(id),x+16+col*32,y+66+row*32); } int n=0; for(Aspect a:p.cost.getAspectsSortedAmount()) RecipeBookBridge.drawTag(gui,a,p.cost.getAmount(a),x+14+18*n++ +(5-p.cost.size())*8,y+172); }
        // Reached after either table layout is drawn.
        return true;
    }
}
