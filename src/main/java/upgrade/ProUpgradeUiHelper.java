package upgrade;

import android.app.Activity;
import android.view.View;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.norvezo.tasknotes.R;

/**
 * The tier cards of the upgrade screen: a tap selects one card and clears the other, and the
 * purchase button buys the selected tier. A tier already owned can no longer be selected.
 */
public class ProUpgradeUiHelper {
    private final Activity activity;
    private final CardView premiumCard;
    private final CardView professionalCard;

    public ProUpgradeUiHelper(Activity activity, boolean isProfessionalSelected) {
        this.activity = activity;
        premiumCard = activity.findViewById(R.id.premium_option_card);
        professionalCard = activity.findViewById(R.id.professional_option_card);
        premiumCard.setOnClickListener(v -> select(premiumCard));
        professionalCard.setOnClickListener(v -> select(professionalCard));
        select(isProfessionalSelected ? professionalCard : premiumCard);
    }

    private void select(CardView card) {
        if (!card.isEnabled()) return;
        show(premiumCard, card == premiumCard);
        show(professionalCard, card == professionalCard);
    }

    private void show(CardView card, boolean selected) {
        card.setSelected(selected);
        card.setCardBackgroundColor(ContextCompat.getColor(activity, selected ? R.color.note_selected : R.color.card_background));
    }

    public void markPremiumOwned() {
        premiumCard.setEnabled(false);
        if (premiumCard.isSelected()) select(professionalCard);
    }

    public void markProfessionalOwned() {
        professionalCard.setEnabled(false);
        show(premiumCard, false);
        show(professionalCard, false);
    }
}
