/*
 * Shows a screen in which a player sees a leader's army make-up, types target X/Y/Z values, and
 * then issues a siege order, cycles the formation state or closes the screen. The constructor
 * sorts the living units into four separate tallies once. m_7856_ then builds the three coordinate
 * boxes and three buttons, and enables the siege button only when those tallies give at least 5
 * units across at least 3 categories. Each render pass redraws the tallies and labels. It also
 * draws the current state when SiegeCommandProcessor already holds a formation manager for the
 * commander. The siege and toggle buttons pass their work to SiegeCommandProcessor and
 * SiegeFormationManager.
 */
package com.ixremex.recruitsaddon.siege;

import com.mojang.blaze3d.systems.RenderSystem;
import com.talhanation.recruits.entities.AbstractLeaderEntity;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.util.NPCArmy;

import javax.annotation.Nonnull;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ShieldItem;

public class SiegeCommandGUI extends Screen {
    private static final ResourceLocation BACKGROUND_TEXTURE = new ResourceLocation("textures/gui/demo_background.png");
    
    /**
     * Panel size used by both m_7856_ and m_88315_ to center the panel, so every widget and label
     * offset from leftPos/topPos assumes a 276 by 180 area.
     */
    private static final int GUI_WIDTH = 276;
    private static final int GUI_HEIGHT = 180;

    private final Player player;
    private final AbstractLeaderEntity commander;
    private final NPCArmy army;

    private EditBox coordXInput;
    private EditBox coordYInput;
    private EditBox coordZInput;
    private Button siegeCommandButton;
    private Button cancelButton;
    private Button formationToggleButton;

    /**
     * Filled by updateArmyComposition and left at 0 when the commander has no army; nothing
     * recomputes them after the constructor, so the screen shows the make-up as it was when
     * opened.
     */
    private int recruitCount = 0;
    private int shieldmenCount = 0;
    private int bowmenCount = 0;
    private int cavalryCount = 0;

    public SiegeCommandGUI(Player player, AbstractLeaderEntity commander) {
        super(Component.m_237113_("Siege Command Interface"));
        
        this.player = player;
        this.commander = commander;
        this.army = commander.army;
        
        // Counting happens here because the object is built before m_7856_ runs
        // updateButtonStates, which gates the siege button on these tallies.
        updateArmyComposition();
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        
        // Centers the panel: for example, an f_96543_ of 476 gives leftPos (476 - 276) / 2 = 100,
        // and integer division drops any odd remainder.
        int leftPos = (this.f_96543_ - GUI_WIDTH) / 2;
        int topPos = (this.f_96544_ - GUI_HEIGHT) / 2;
        
        coordXInput = new EditBox(this.f_96547_, leftPos + 60, topPos + 90, 50, 20, Component.m_237113_("X"));
        // The defaults 0, 64 and 0 parse cleanly, so pressing the siege button without typing
        // still yields a valid position.
        coordXInput.m_94144_("0");
        this.m_142416_(coordXInput);
        
        coordYInput = new EditBox(this.f_96547_, leftPos + 120, topPos + 90, 50, 20, Component.m_237113_("Y"));
        coordYInput.m_94144_("64");
        this.m_142416_(coordYInput);
        
        coordZInput = new EditBox(this.f_96547_, leftPos + 180, topPos + 90, 50, 20, Component.m_237113_("Z"));
        coordZInput.m_94144_("0");
        this.m_142416_(coordZInput);
        
        siegeCommandButton = Button.m_253074_(Component.m_237113_("Issue Siege Command"), this::onSiegeCommand)
            .m_252987_(leftPos + 20, topPos + 120, 120, 20).m_253136_();
        this.m_142416_(siegeCommandButton);
        
        formationToggleButton = Button.m_253074_(Component.m_237113_("Toggle Formation"), this::onFormationToggle)
            .m_252987_(leftPos + 150, topPos + 120, 100, 20).m_253136_();
        this.m_142416_(formationToggleButton);
        
        cancelButton = Button.m_253074_(Component.m_237113_("Cancel"), this::onCancel)
            .m_252987_(leftPos + 20, topPos + 150, 100, 20).m_253136_();
        this.m_142416_(cancelButton);
        
        // Runs after the buttons exist; updateButtonStates skips the enable step while
        // siegeCommandButton is still null.
        updateButtonStates();
    }

    @Override
    public void m_88315_(@Nonnull GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
        this.m_280273_(guiGraphics);
        
        // Uses the same formula as m_7856_ every frame, so the drawn panel and labels line up with
        // the widgets placed there.
        int leftPos = (this.f_96543_ - GUI_WIDTH) / 2;
        int topPos = (this.f_96544_ - GUI_HEIGHT) / 2;
        
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        guiGraphics.m_280218_(BACKGROUND_TEXTURE, leftPos, topPos, 0, 0, GUI_WIDTH, GUI_HEIGHT);
        
        guiGraphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, topPos + 10, 0xFFFFFF);
        
        drawArmyComposition(guiGraphics, leftPos, topPos);
        guiGraphics.m_280488_(this.f_96547_, "Target Coordinates:", leftPos + 20, topPos + 70, 0xFFFFFF);
        guiGraphics.m_280488_(this.f_96547_, "X:", leftPos + 45, topPos + 95, 0xFFFFFF);
        guiGraphics.m_280488_(this.f_96547_, "Y:", leftPos + 115, topPos + 95, 0xFFFFFF);
        guiGraphics.m_280488_(this.f_96547_, "Z:", leftPos + 175, topPos + 95, 0xFFFFFF);
        
        drawFormationStatus(guiGraphics, leftPos, topPos);
        
        // The parent call comes after the custom drawing, so the widgets are drawn over the
        // background and labels.
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTicks);
    }

    private void drawArmyComposition(GuiGraphics guiGraphics, int leftPos, int topPos) {
        guiGraphics.m_280488_(this.f_96547_, "Army Composition:", leftPos + 20, topPos + 25, 0xFFFFFF);
        
        // Tallies sit in two rows at topPos + 35 and + 45, with the yellow total one row lower at
        // + 55.
        int yOffset = 35;
        guiGraphics.m_280488_(this.f_96547_, "Recruits: " + recruitCount, leftPos + 30, topPos + yOffset, 0xFFFFFF);
        guiGraphics.m_280488_(this.f_96547_, "Shieldmen: " + shieldmenCount, leftPos + 150, topPos + yOffset, 0xFFFFFF);
        
        yOffset += 10;
        guiGraphics.m_280488_(this.f_96547_, "Bowmen: " + bowmenCount, leftPos + 30, topPos + yOffset, 0xFFFFFF);
        guiGraphics.m_280488_(this.f_96547_, "Cavalry: " + cavalryCount, leftPos + 150, topPos + yOffset, 0xFFFFFF);
        
        // Sums only the four tallies, so it counts just the non-null units that passed the m_6084_
        // filter.
        int totalUnits = recruitCount + shieldmenCount + bowmenCount + cavalryCount;
        guiGraphics.m_280488_(this.f_96547_, "Total Units: " + totalUnits, leftPos + 90, topPos + yOffset + 10, 0xFFFF00);
    }

    private void drawFormationStatus(GuiGraphics guiGraphics, int leftPos, int topPos) {
        // getFormationManager never creates a manager, so no status line appears until a siege
        // order has been issued for this commander.
        SiegeFormationManager formationManager = SiegeCommandProcessor.getFormationManager(commander);
        if (formationManager != null) {
            String status = "Formation: " + formationManager.getCurrentState().toString();
            guiGraphics.m_280488_(this.f_96547_, status, leftPos + 130, topPos + 155, 0x00FF00);
        }
    }

    private void updateArmyComposition() {
        if (army == null) return;
        
        // Resetting first keeps a repeat call from adding to earlier counts.
        recruitCount = 0;
        shieldmenCount = 0;
        bowmenCount = 0;
        cavalryCount = 0;
        
        for (AbstractRecruitEntity unit : army.getAllRecruitUnits()) {
            if (unit == null || !unit.m_6084_()) continue;
            
            // Order of precedence: a bow or crossbow from m_21205_ wins, then an AbstractHorse
            // from m_20202_, then a shield from m_21206_, else a plain recruit. A mounted
            // crossbowman counts as a bowman and a mounted shield carrier as cavalry, and each
            // unit lands in exactly one tally.
            boolean isBow = unit.m_21205_().m_41720_() instanceof BowItem || 
                           unit.m_21205_().m_41720_() instanceof CrossbowItem;
            boolean isShield = unit.m_21206_().m_41720_() instanceof ShieldItem;
            boolean isMounted = unit.m_20202_() instanceof AbstractHorse;
            
            if (isBow) {
                bowmenCount++;
            } else if (isMounted) {
                cavalryCount++;
            } else if (isShield) {
                shieldmenCount++;
            } else {
                recruitCount++;
            }
        }
    }

    private void updateButtonStates() {
        int totalUnits = recruitCount + shieldmenCount + bowmenCount + cavalryCount;
        // Counts categories with at least one unit, giving a value from 0 to 4.
        int uniqueUnitTypes = (recruitCount > 0 ? 1 : 0) + (shieldmenCount > 0 ? 1 : 0) + 
                             (bowmenCount > 0 ? 1 : 0) + (cavalryCount > 0 ? 1 : 0);
        
        // For example, 4 bowmen and 2 cavalry make 6 units but only 2 types, so the button stays
        // disabled; 2 recruits, 2 shieldmen and 1 bowman pass.
        boolean canIssueSiegeCommand = totalUnits >= 5 && uniqueUnitTypes >= 3;
        
        if (siegeCommandButton != null) {
            siegeCommandButton.f_93623_ = canIssueSiegeCommand;
        }
    }

    private void onSiegeCommand(Button button) {
        try {
            // parseInt throws NumberFormatException on empty text, text such as "12a" or values
            // beyond int range; the catch at the end reports this and leaves the screen open.
            int x = Integer.parseInt(coordXInput.m_94155_());
            int y = Integer.parseInt(coordYInput.m_94155_());
            int z = Integer.parseInt(coordZInput.m_94155_());
            
            BlockPos targetPos = new BlockPos(x, y, z);
            
            // Compares the value m_82531_ returns for the commander's position against the target
            // coordinates with 10000; above that, the player gets a message and no order is sent.
            if (commander.m_20182_().m_82531_(targetPos.m_123341_(), targetPos.m_123342_(), targetPos.m_123343_()) > 10000) {
                player.m_213846_(Component.m_237113_("Target coordinates too far from commander!"));
                return;
            }
            
            // A refused order (cooldown, no units) keeps the screen open with the processor's reason.
            if (!SiegeCommandProcessor.issueSiegeCommand(commander, targetPos)) {
                return;
            }
            
            // Sent only after the processor accepted the order; the processor also messages the
            // commander's owner.
            player.m_213846_(Component.m_237113_(commander.m_7755_().getString() + 
                " received siege command for position: " + targetPos.m_123344_()));
            
            // The screen closes only on this success path.
            this.m_7379_();
            
        } catch (NumberFormatException e) {
            player.m_213846_(Component.m_237113_("Invalid coordinates! Please enter valid numbers."));
        }
    }

    private void onFormationToggle(Button button) {
        SiegeFormationManager formationManager = SiegeCommandProcessor.getFormationManager(commander);
        if (formationManager != null) {
            SiegeFormationManager.FormationState currentState = formationManager.getCurrentState();
            SiegeFormationManager.FormationState newState;
            
            // Cycles MARCH to COMBAT to SIEGE and back to MARCH, and any other state also resets
            // to MARCH; without a manager the button does nothing.
            switch (currentState) {
                case MARCH:
                    newState = SiegeFormationManager.FormationState.COMBAT;
                    break;
                case COMBAT:
                    newState = SiegeFormationManager.FormationState.SIEGE;
                    break;
                default:
                    newState = SiegeFormationManager.FormationState.MARCH;
                    break;
            }
            
            formationManager.setFormationState(newState);
            
            player.m_213846_(Component.m_237113_("Formation changed to: " + newState.toString()));
        }
    }

    private void onCancel(Button button) {
        this.m_7379_();
    }

    @Override
    public boolean m_7043_() {
        // Returns false on every call.
        return false;
    }

    /**
     * Static check with the same categorisation as updateArmyComposition that needs no screen
     * instance; it returns false for a null commander or a null army.
     */
    public static boolean meetsRequirements(AbstractLeaderEntity commander) {
        if (commander == null || commander.army == null) return false;
        
        NPCArmy army = commander.army;
        // The list size counts every entry, including null ones and ones the loop skips, while the
        // type flags come only from non-null units that pass m_6084_.
        int totalUnits = army.getAllRecruitUnits().size();
        
        boolean hasRecruits = false;
        boolean hasShieldmen = false;
        boolean hasBowmen = false;
        boolean hasCavalry = false;
        
        for (AbstractRecruitEntity unit : army.getAllRecruitUnits()) {
            if (unit == null || !unit.m_6084_()) continue;
            
            boolean isBow = unit.m_21205_().m_41720_() instanceof BowItem || 
                           unit.m_21205_().m_41720_() instanceof CrossbowItem;
            boolean isShield = unit.m_21206_().m_41720_() instanceof ShieldItem;
            boolean isMounted = unit.m_20202_() instanceof AbstractHorse;
            
            if (isBow) {
                hasBowmen = true;
            } else if (isMounted) {
                hasCavalry = true;
            } else if (isShield) {
                hasShieldmen = true;
            } else {
                hasRecruits = true;
            }
        }
        
        int uniqueTypes = (hasRecruits ? 1 : 0) + (hasShieldmen ? 1 : 0) + 
                         (hasBowmen ? 1 : 0) + (hasCavalry ? 1 : 0);
        
        return totalUnits >= 5 && uniqueTypes >= 3;
    }
}
