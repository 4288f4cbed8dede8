// Stand-in for the Recruits mod's CommandScreen (a stand-in, not the real class): one tab button a
// registered category; when it opens it builds the selected category's buttons with createButtons,
// and categories add widgets to it.
package com.talhanation.recruits.client.gui;

import java.util.List;

import com.talhanation.recruits.client.events.CommandCategoryManager;
import com.talhanation.recruits.client.gui.commandscreen.ICommandCategory;
import com.talhanation.recruits.client.gui.group.RecruitsGroup;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class CommandScreen extends Screen {
    private final Player player;
    private final List<RecruitsGroup> groups;
    private int selected;

    public CommandScreen(Player player, List<RecruitsGroup> groups) {
        super(Component.m_237113_("Commands"));
        this.player = player;
        this.groups = groups;
    }

    @Override
    protected void m_7856_() {
        List<ICommandCategory> categories = CommandCategoryManager.getCategories();
        for (int i = 0; i < categories.size(); i++) {
            int index = i;
            m_142416_(Button.m_253074_(categories.get(i).getToolTipName(), b -> {
                selected = index;
                init(getMinecraft(), f_96543_, f_96544_);
            }).m_252987_(10 + 25 * i, 10, 20, 20).m_253136_());
        }
        if (!categories.isEmpty()) {
            categories.get(selected).createButtons(this, f_96543_ / 2, f_96544_ / 2, groups, player);
        }
    }

    @Override
    public <T extends AbstractWidget> T m_142416_(T widget) {
        return super.m_142416_(widget);
    }

    public Minecraft getMinecraft() {
        return Minecraft.m_91087_();
    }
}
