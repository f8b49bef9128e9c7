/*
 * Walks the create-dispatch wizard under Robolectric, from Home's request button through the
 * property, service type and taxonomy steps, what-is-covered, questions, appointment, notes,
 * credits and review, then checks what the stubbed server holds. Private helpers do the user's
 * part: wizard and taxonomy reach the taxonomy step, and questionsOfAGarbageDisposal reaches the
 * questions step after an optional edit of the server's questions. openPhotoPicker and
 * attachFirstPhoto feed a photo through the Photos provider, while pick, click and row drive
 * views, click and pick calling waitFor with an always-true condition after acting. Tests set the
 * billing stub's rule before the request is sent, as declinedCardIsReplacedByANewCard does twice.
 */
package com.lorrenix.subscriber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.lorrenix.subscriber.activities.CreateDispatchActivity;
import com.lorrenix.subscriber.activities.CreateDispatchFromMarketplaceActivity;
import com.lorrenix.subscriber.activities.HomeActivity;
import com.lorrenix.subscriber.activities.UpdatePaymentActivity;
import com.lorrenix.subscriber.entities.Dispatch;
import com.lorrenix.subscriber.entities.DispatchStatus;
import com.lorrenix.subscriber.entities.MarketplaceItem;
import com.lorrenix.subscriber.entities.ReportType;
import com.lorrenix.subscriber.entities.TaxonomyQuestion;
import com.lorrenix.subscriber.entities.TimeSlot;
import com.lorrenix.subscriber.entities.responses.AnswerResponse;
import com.lorrenix.subscriber.fragments.createdispatch.AppointmentCdFragment;
import com.lorrenix.subscriber.fragments.createdispatch.QuestionsCdFragment;
import com.lorrenix.subscriber.network.ServiceBuilder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

public class CreateDispatchTest extends AppTest {

    @Test
    public void requestServiceFromHome() throws Exception {
        // The billing stub approves every charge, so the request goes through at the first try.
        stub.setBilling((amountCents, card) -> true);
        login();
        HomeActivity home = start(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        RecyclerView upcoming = home.findViewById(R.id.fa_recycler_view);
        waitFor(() -> upcoming.getAdapter().getItemCount() > 0);
        // before is the count of upcoming rows once the list has loaded, so the final check can
        // look for exactly one more.
        int before = upcoming.getAdapter().getItemCount();

        CreateDispatchActivity wizard = wizard(home, R.id.fser_cd_appliance);
        pick(wizard.findViewById(R.id.ft_cd_level_1_spinner), "Garbage Disposal");
        Spinner problem = wizard.findViewById(R.id.ft_cd_tax_problem_spinner);
        waitFor(() -> problem.getCount() > 1);
        pick(problem, "Jammed");
        click(wizard.findViewById(R.id.ft_cd_next));

        // The what-is-covered step must show a co-pay whose text contains 75 before it is
        // accepted.
        waitFor(() -> ((TextView) wizard.findViewById(R.id.fwic_co_pay)).getText().toString().contains("75"));
        click(wizard.findViewById(R.id.fwic_accept));

        // questions: brand, a photo of the label from the picker, whose OCR fills the model number
        waitFor(() -> step(wizard) instanceof QuestionsCdFragment);
        ViewGroup questions = wizard.findViewById(R.id.fq_cd_container);
        ((Spinner) questions.getChildAt(0).findViewById(R.id.iqs_spinner)).setSelection(2);
        addPhoto(wizard);
        EditText model = questions.getChildAt(2).findViewById(R.id.iqet_edit_text);
        // The model field, the third child of the container, is filled from the photo, not typed;
        // the dialog check looks through every dialog shown so far, whether or not it has closed.
        waitFor(() -> "GD-500".equals(model.getText().toString()));
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.findViewById(R.id.dsp_title) != null
                && wizard.getString(R.string.dialog_image_uploading_title).equals(((TextView) d.findViewById(R.id.dsp_title)).getText().toString())));
        click(wizard.findViewById(R.id.fq_cd_next));

        // back to the questions and on again: the answers and the photo stay
        waitFor(() -> step(wizard) instanceof AppointmentCdFragment);
        // Going back from the appointment step and on again must keep the answers, so the same
        // Next works without re-entering them.
        click(wizard.findViewById(R.id.acd_back));
        waitFor(() -> step(wizard) instanceof QuestionsCdFragment && wizard.findViewById(R.id.fq_cd_next) != null);
        click(wizard.findViewById(R.id.fq_cd_next));

        waitFor(() -> step(wizard) instanceof AppointmentCdFragment);
        pickThreeSlots(wizard);
        ((EditText) wizard.findViewById(R.id.fsn_cd_note_to_servicer)).setText("Gate code 1234");
        click(wizard.findViewById(R.id.fsn_cd_next));
        ((EditText) wizard.findViewById(R.id.fcp_et_account_credits)).setText("25");
        click(wizard.findViewById(R.id.fcp_next));
        click(wizard.findViewById(R.id.fr_cd_request));
        waitFor(() -> visible(ShadowDialog.getLatestDialog(), R.id.dsfs_action_button));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.dsfs_action_button));
        assertTrue(wizard.isFinishing());
        assertEquals(100, shadowOf(wizard).getResultCode());

        // Home's upcoming list shows the new request; the stub holds its answers and photo
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, 100, null);
        waitFor(() -> upcoming.getAdapter().getItemCount() == before + 1);
        Dispatch created = null;
        // The loop stops at the first Garbage Disposal row in claim review; each row's tag carries
        // its Dispatch.
        for (int i = 0; created == null && i < upcoming.getAdapter().getItemCount(); i++) {
            Dispatch shown = (Dispatch) row(upcoming, i).getTag();
            created = "Garbage Disposal".equals(shown.getTitle()) && shown.getStatus() == DispatchStatus.CLAIM_REVIEW ? shown : null;
        }
        assertEquals("Jammed", created.getProblem());
        assertEquals("Gate code 1234", created.getSubscriberNotes());
        // Three slots were picked, and the display times hold one per line.
        assertEquals(3, created.getDisplayTimes().split("\n").length);
        // Answers are read back from the stub by the new confirmation number in question order:
        // brand first, then model number, plus the one uploaded photo.
        AnswerResponse answers = ServiceBuilder.getDispatchWS().getAnswers(created.getConfirmationNumber()).execute().body();
        assertEquals("GE", answers.getAnswers().get(0).getAnswerText());
        assertEquals("GD-500", answers.getAnswers().get(1).getAnswerText());
        assertEquals(1, answers.getImages().size());
    }

    @Test
    public void photoPickerOpenWhenTheScreenRotates() throws Exception {
        login();
        HomeActivity home = start(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        click(home.findViewById(R.id.fa_btn_request_service));
        // Building the wizard from the intent Home started gives a controller, which recreate
        // needs to simulate the rotation.
        ActivityController<CreateDispatchActivity> controller = Robolectric.buildActivity(CreateDispatchActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        // The empty change leaves the server's questions as they are.
        CreateDispatchActivity wizard = questionsOfAGarbageDisposal(taxonomy(controller.get(), R.id.fser_cd_appliance), asked -> { });
        openPhotoPicker(wizard);

        // The step builds its questions again, the picker's too; a photo is added as before.
        controller.recreate();
        CreateDispatchActivity rotated = controller.get();
        waitFor(() -> step(rotated) instanceof QuestionsCdFragment);
        // The picker is opened again on the new activity, whose views replace the old ones.
        click(rotated.findViewById(R.id.fqi_add_image));
        attachFirstPhoto(rotated);
        EditText model = ((ViewGroup) rotated.findViewById(R.id.fq_cd_container)).getChildAt(2).findViewById(R.id.iqet_edit_text);
        waitFor(() -> "GD-500".equals(model.getText().toString()));
        // The controller is taken through pause, stop and destroy to end the activity's lifecycle
        // inside the test.
        controller.pause().stop().destroy();
    }

    @Test
    public void taxonomyStepBlocksUncoveredAndAsksForFreeText() throws Exception {
        login();
        CreateDispatchActivity wizard = wizard(start(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)), R.id.fser_cd_system);
        // A paused service takes feedback and keeps the step; another item is chosen after it.
        pick(wizard.findViewById(R.id.ft_cd_level_1_spinner), "Roof");
        Spinner problem = wizard.findViewById(R.id.ft_cd_tax_problem_spinner);
        waitFor(() -> problem.getCount() > 1);
        pick(problem, "Leak after rain");
        click(wizard.findViewById(R.id.ft_cd_next));
        // Choosing a paused item opens a feedback dialog instead of moving on; its answer is sent
        // with the action button and a success toast follows, the wizard staying on this step.
        Dialog paused = ShadowDialog.getLatestDialog();
        ((EditText) paused.findViewById(R.id.dts_edit_text_answer)).setText("Gutters too");
        click(paused.findViewById(R.id.dts_action_button));
        waitFor(() -> wizard.getString(R.string.ft_cs_taxonomy_disabled_feedback_success).equals(toast()));
        pick(wizard.findViewById(R.id.ft_cd_level_1_spinner), "Electrical");
        pick(wizard.findViewById(R.id.ft_cd_level_2_spinner), "Electrical Panel");
        // Electrical Panel is not covered: the message shows and Next is disabled.
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.ft_cd_not_covered_message).getVisibility());
        assertFalse(wizard.findViewById(R.id.ft_cd_next).isEnabled());

        pick(wizard.findViewById(R.id.ft_cd_level_1_spinner), "HVAC");
        pick(wizard.findViewById(R.id.ft_cd_level_2_spinner), "Cooling");
        pick(wizard.findViewById(R.id.ft_cd_level_3_spinner), "Heat Pump");
        // Choosing a covered three-level item hides the message again.
        assertEquals(View.GONE, wizard.findViewById(R.id.ft_cd_not_covered_message).getVisibility());
        waitFor(() -> problem.getCount() > 1);
        pick(problem, "Other");
        // the item's inspection protection, asked with its problems, comes in too
        settle();
        click(wizard.findViewById(R.id.ft_cd_next));
        // Other needs a typed explanation: the first Next only shows the error, and the second
        // goes on once text is entered.
        assertEquals(wizard.getString(R.string.error_explanation_required),
                ((TextView) wizard.findViewById(R.id.ft_cd_error_message)).getText().toString());
        ((EditText) wizard.findViewById(R.id.ft_cd_tax_problem_edit_text)).setText("Rattles at night");
        click(wizard.findViewById(R.id.ft_cd_next));
        // the inspection found the AC limited: the user confirms, then sees what is covered
        assertEquals(wizard.getString(R.string.ft_cd_inspection_protection_title), dialogTitle());
        // Confirming the inspection dialog leads to what-is-covered, whose HVAC warning block must
        // show with a single covered item.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.dsp_action_button));
        waitFor(() -> wizard.findViewById(R.id.fwic_hvac_container) != null
                && wizard.findViewById(R.id.fwic_hvac_container).getVisibility() == View.VISIBLE);
        ViewGroup covered = wizard.findViewById(R.id.fwic_container);
        assertEquals(1, covered.getChildCount());
    }

    @Test
    public void recallOfARecentRepairSendsARecallRequest() throws Exception {
        login();
        CreateDispatchActivity wizard = wizard(start(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)), R.id.fser_cd_appliance);
        pick(wizard.findViewById(R.id.ft_cd_level_1_spinner), "Garbage Disposal");
        Spinner problem = wizard.findViewById(R.id.ft_cd_tax_problem_spinner);
        // The wait needs both the problem list and the potential-recall block, which offers the
        // earlier repair.
        waitFor(() -> problem.getCount() > 1 && wizard.findViewById(R.id.ft_cd_potential_recall_container).getVisibility() == View.VISIBLE);
        pick(problem, "Jammed");
        // the repair of SR100114 six days ago is offered for review and chosen as related
        click(wizard.findViewById(R.id.ft_cd_review_recall_btn));
        Dialog related = ShadowDialog.getLatestDialog();
        RecyclerView list = related.findViewById(R.id.dsfs_rv_dispatches);
        // Rows are scanned in order until one's confirmation number contains SR100114; row lays
        // each one out before it is read.
        int original = 0;
        while (!((TextView) row(list, original).findViewById(R.id.ird_tv_confirmation_number)).getText().toString().contains("SR100114")) {
            original++;
        }
        click(row(list, original));
        click(related.findViewById(R.id.dsfs_action_button));
        // Once the related repair is chosen and confirmed, the recall block shows on the taxonomy
        // step.
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.ft_cd_recall_container).getVisibility());
        click(wizard.findViewById(R.id.ft_cd_next));

        // Both the accept button and the questions must be present before accepting, since the
        // questions step is built from them.
        waitFor(() -> wizard.findViewById(R.id.fwic_accept) != null && wizard.getDispatch().getTaxonomyQuestions() != null);
        click(wizard.findViewById(R.id.fwic_accept));
        waitFor(() -> step(wizard) instanceof QuestionsCdFragment);
        ViewGroup questions = wizard.findViewById(R.id.fq_cd_container);
        ((Spinner) questions.getChildAt(0).findViewById(R.id.iqs_spinner)).setSelection(2);
        ((EditText) questions.getChildAt(2).findViewById(R.id.iqet_edit_text)).setText("GD-500");
        click(wizard.findViewById(R.id.fq_cd_next));
        waitFor(() -> step(wizard) instanceof AppointmentCdFragment);
        pickThreeSlots(wizard);
        click(wizard.findViewById(R.id.fsn_cd_next));
        // The payment step is clicked through only if it appears for this request.
        if (wizard.findViewById(R.id.fcp_next) != null) {
            click(wizard.findViewById(R.id.fcp_next));
        }
        click(wizard.findViewById(R.id.fr_cd_request));
        waitFor(() -> visible(ShadowDialog.getLatestDialog(), R.id.dsfs_action_button));

        // The request counts as a recall if any upcoming Garbage Disposal dispatch points to an
        // original dispatch.
        boolean recalled = false;
        for (Dispatch upcoming : ServiceBuilder.getDispatchWS().getUpcomingDispatches().execute().body().getDispatches()) {
            recalled |= upcoming.getOriginalDispatch() != null && "Garbage Disposal".equals(upcoming.getTitle());
        }
        assertTrue(recalled);
    }

    @Test
    public void declinedCardIsReplacedByANewCard() throws Exception {
        login();
        CreateDispatchActivity wizard = wizard(start(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)), R.id.fser_cd_maintenance);
        pick(wizard.findViewById(R.id.ft_cd_level_1_spinner), "Pest Control");
        // The test waits for the free-text container and presses Next without picking a problem.
        waitFor(() -> wizard.findViewById(R.id.ft_cd_tax_problem_edit_text_container).getVisibility() == View.VISIBLE);
        click(wizard.findViewById(R.id.ft_cd_next));
        waitFor(() -> wizard.findViewById(R.id.fwic_accept) != null);
        click(wizard.findViewById(R.id.fwic_accept));
        pickThreeSlots(wizard);
        click(wizard.findViewById(R.id.fsn_cd_next));
        click(wizard.findViewById(R.id.fcp_next));

        // the stub declines the card on file
        click(wizard.findViewById(R.id.fr_cd_request));
        waitFor(() -> wizard.getString(R.string.fr_cd_error_card_declined).equals(dialogTitle()));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.dsp_action_button));
        // The card chooser is a dialog fragment found by its tag among the current step's child
        // fragments.
        DialogFragment cards = (DialogFragment) step(wizard).getChildFragmentManager().findFragmentByTag("credit_cards_tag");
        click(cards.getView().findViewById(R.id.dcc_add_new));
        UpdatePaymentActivity payment = (UpdatePaymentActivity) follow();
        ((EditText) payment.findViewById(R.id.aup_number)).setText("4012888888881881");
        ((EditText) payment.findViewById(R.id.aup_date)).setText("12/30");
        ((EditText) payment.findViewById(R.id.aup_cvc)).setText("123");
        click(payment.findViewById(R.id.aup_btn_save));
        waitFor(payment::isFinishing);
        // The payment screen's result code and intent are passed back by hand, so the wizard can
        // show the new card ending in 1881.
        shadowOf(wizard).receiveResult(shadowOf(wizard).getNextStartedActivityForResult().intent,
                shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
        assertTrue(((TextView) wizard.findViewById(R.id.fr_cd_co_pay_card)).getText().toString().contains("1881"));

        // only the new card is approved
        stub.setBilling((amountCents, card) -> !card.startsWith("card_seed"));
        click(wizard.findViewById(R.id.fr_cd_request));
        waitFor(() -> visible(ShadowDialog.getLatestDialog(), R.id.dsfs_action_button));
    }

    @Test
    public void firstStepOpensAfterARotationOrAStopWhileTheSubscriptionsLoad() throws Exception {
        login();
        // Both cases start the wizard directly, without Home.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreateDispatchActivity.class);
        // Rotated before the list arrives: the new screen asks again.
        ActivityController<CreateDispatchActivity> rotated = Robolectric.buildActivity(CreateDispatchActivity.class, intent).create();
        // recreate runs before the first step exists; the wait passes once the recreated activity
        // shows a step.
        rotated.recreate();
        waitFor(() -> step(rotated.get()) != null);

        // The list arrives while the screen is stopped, its state saved: the step shows on return.
        ActivityController<CreateDispatchActivity> stopped = Robolectric.buildActivity(CreateDispatchActivity.class, intent)
                .create().start().stop().saveInstanceState(new Bundle());
        // The progress view going away marks the list's arrival while stopped; starting again must
        // then show the step at once.
        waitFor(() -> stopped.get().findViewById(R.id.acd_progress).getVisibility() == View.GONE);
        stopped.start();
        assertTrue(step(stopped.get()) != null);
    }

    @Test
    public void eachPhotoQuestionGetsItsOwnBlockAboveTheModelNumber() throws Exception {
        login();
        CreateDispatchActivity wizard = questionsOfAGarbageDisposal(asked -> {
            // the server asks for the label's photo last, then for a photo of the problem
            asked.add(asked.remove(1));
            asked.add(ServiceBuilder.getTaxonomyWS().getTaxonomyQuestions(2).execute().body().get(1));
        });
        ViewGroup questions = wizard.findViewById(R.id.fq_cd_container);
        // An always-true wait only lets pending work run before the children are read.
        waitFor(() -> true);
        // Each container child is tagged with its question, so the ids give the built order; the
        // second and third children, the photo blocks, hold one view each.
        assertEquals(701, ((TaxonomyQuestion) questions.getChildAt(0).getTag()).getId());
        assertEquals(702, ((TaxonomyQuestion) questions.getChildAt(1).getTag()).getId());
        assertEquals(712, ((TaxonomyQuestion) questions.getChildAt(2).getTag()).getId());
        assertEquals(703, ((TaxonomyQuestion) questions.getChildAt(3).getTag()).getId());
        assertEquals(1, ((ViewGroup) questions.getChildAt(1)).getChildCount());
        assertEquals(1, ((ViewGroup) questions.getChildAt(2)).getChildCount());
    }

    @Test
    public void unreadablePhotoShowsTheErrorAndClosesTheProgress() throws Exception {
        login();
        CreateDispatchActivity wizard = questionsOfAGarbageDisposal(asked -> { });
        // a new Glide, as the one of an earlier test may still hold its photo of this address
        Glide.tearDown();
        // Bytes that are no image make the upload fail: the error toast shows, and no uploading
        // dialog may still be showing.
        addPhoto(wizard, "not a photo".getBytes());
        waitFor(() -> wizard.getString(R.string.error_image_upload).equals(toast()));
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && d.findViewById(R.id.dsp_title) != null
                && wizard.getString(R.string.dialog_image_uploading_title).equals(((TextView) d.findViewById(R.id.dsp_title)).getText().toString())));
    }

    @Test
    public void marketplaceItemOfFourLevelsSelectsEachLevel() throws Exception {
        login();
        MarketplaceItem item = new MarketplaceItem();
        // A four-level system item is passed as an extra with the first subscription; the wizard
        // must select every level itself.
        item.setType(ReportType.SYSTEM);
        item.setLevel_1("HVAC");
        item.setLevel_2("Cooling");
        item.setLevel_3("Central AC");
        item.setLevel_4("Condenser");
        Activity wizard = start(new Intent(RuntimeEnvironment.getApplication(), CreateDispatchFromMarketplaceActivity.class)
                .putExtra("subscription", ServiceBuilder.getSubscriptionWS().getSubscriptions().execute().body().get(0))
                .putExtra("marketplace_item", item));
        Spinner level4 = wizard.findViewById(R.id.ft_cd_level_4_spinner);
        // level4 is looked up once, before the wait; the null check keeps the condition from
        // throwing if it is missing.
        waitFor(() -> level4 != null && "Condenser".equals(String.valueOf(level4.getSelectedItem())));
        assertEquals("Central AC", String.valueOf(((Spinner) wizard.findViewById(R.id.ft_cd_level_3_spinner)).getSelectedItem()));
    }

    /** A garbage disposal that is jammed, up to its questions, which the server sends as changed here. */
    private CreateDispatchActivity questionsOfAGarbageDisposal(Questions change) throws Exception {
        return questionsOfAGarbageDisposal(wizard(start(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)), R.id.fser_cd_appliance), change);
    }

    /** The same from a wizard already at the appliance's taxonomy step. */
    private static CreateDispatchActivity questionsOfAGarbageDisposal(CreateDispatchActivity wizard, Questions change) throws Exception {
        pick(wizard.findViewById(R.id.ft_cd_level_1_spinner), "Garbage Disposal");
        Spinner problem = wizard.findViewById(R.id.ft_cd_tax_problem_spinner);
        waitFor(() -> problem.getCount() > 1);
        pick(problem, "Jammed");
        click(wizard.findViewById(R.id.ft_cd_next));
        // change runs on the list from getTaxonomyQuestions after it has arrived and before
        // accept, so the questions step opens only after the edit.
        waitFor(() -> wizard.findViewById(R.id.fwic_accept) != null && wizard.getDispatch().getTaxonomyQuestions() != null);
        change.apply(wizard.getDispatch().getTaxonomyQuestions());
        click(wizard.findViewById(R.id.fwic_accept));
        waitFor(() -> step(wizard) instanceof QuestionsCdFragment);
        return wizard;
    }

    private interface Questions {
        /**
         * Unlike java.util.function.Consumer, apply may throw a checked exception, which the
         * reordering test needs for its service call.
         */
        void apply(List<TaxonomyQuestion> asked) throws Exception;
    }

    /** From Home's "Request service" to the taxonomy step of this service type on the first property. */
    private CreateDispatchActivity wizard(HomeActivity home, int serviceType) {
        click(home.findViewById(R.id.fa_btn_request_service));
        // follow returns the wizard that Home's button started.
        return taxonomy((CreateDispatchActivity) follow(), serviceType);
    }

    /** From the wizard's first step to the taxonomy step of this service type on the first property. */
    private static CreateDispatchActivity taxonomy(CreateDispatchActivity wizard, int serviceType) {
        waitFor(() -> wizard.findViewById(R.id.fs_cd_recycler_view) != null);
        // Row 0 is the first property; the level-one spinner counts as ready once it holds more
        // than one entry.
        click(row(wizard.findViewById(R.id.fs_cd_recycler_view), 0));
        click(wizard.findViewById(serviceType));
        Spinner level1 = wizard.findViewById(R.id.ft_cd_level_1_spinner);
        waitFor(() -> level1.getCount() > 1);
        return wizard;
    }

    private void addPhoto(CreateDispatchActivity wizard) {
        openPhotoPicker(wizard);
        attachFirstPhoto(wizard);
    }

    /** Opens the picker of the photo question, the library holding the label's photo. */
    private static void openPhotoPicker(CreateDispatchActivity wizard) {
        // the appliance's label, its text as a bar code: 8-pixel cells, dark for a 1 bit
        byte[] label = "MODEL:GD-500 SERIAL:SN1234".getBytes();
        // Each byte takes 8 cells of 8 pixels, so the width is 64 pixels per byte: the 26 bytes of
        // the label give 1664 by 48.
        Bitmap photo = Bitmap.createBitmap(label.length * 64, 48, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(photo);
        for (int bit = 0; bit < label.length * 8; bit++) {
            // Bits run most significant first: bit 9 is byte 1 shifted right by 6, and if set it
            // is drawn from x 72 to 80 over the full height; a new Paint is black and filled.
            if ((label[bit / 8] >> (7 - bit % 8) & 1) == 1) {
                canvas.drawRect(bit * 8, 0, bit * 8 + 8, 48, new Paint());
            }
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // The JPEG bytes at quality 90 are what the picker's one photo serves.
        photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        openPhotoPicker(wizard, jpeg.toByteArray());
    }

    /** Picks the library's one photo, of these bytes, for the first photo question. */
    private void addPhoto(CreateDispatchActivity wizard, byte[] bytes) {
        openPhotoPicker(wizard, bytes);
        attachFirstPhoto(wizard);
    }

    /** Opens the picker of the first photo question, the library holding one photo of these bytes. */
    private static void openPhotoPicker(CreateDispatchActivity wizard, byte[] bytes) {
        // The permission is granted up front so the picker can read the library.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Photos is registered under the media authority that MediaStore URIs use, and the stream
        // of image 1 returns the given bytes, matching the id its cursor reports.
        Robolectric.setupContentProvider(Photos.class, "media");
        shadowOf(wizard.getContentResolver()).registerInputStreamSupplier(
                Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"),
                () -> new ByteArrayInputStream(bytes));
        click(wizard.findViewById(R.id.fqi_add_image));
    }

    private static void attachFirstPhoto(CreateDispatchActivity wizard) {
        // The image question's fragment is the step's first child fragment; its picker dialog is
        // found by tag, then the first photo is selected and attached.
        Fragment images = step(wizard).getChildFragmentManager().getFragments().get(0);
        DialogFragment picker = (DialogFragment) images.getChildFragmentManager().findFragmentByTag("ImagePickerDialog");
        click(row(picker.getView().findViewById(R.id.dip_recycler_view), 0));
        click(picker.getView().findViewById(R.id.dip_attach));
    }

    private static String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog is showing, so callers comparing with equals get false instead of a
        // crash.
        return dialog != null && dialog.isShowing() ? ((TextView) dialog.findViewById(R.id.dsp_title)).getText().toString() : null;
    }

    private static boolean visible(Dialog dialog, int id) {
        return dialog != null && dialog.isShowing() && dialog.findViewById(id) != null;
    }

    /** The device's photo library, holding one photo. */
    public static class Photos extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The same single row, id 1 with modified time 0, is returned for any query, its
            // arguments being ignored.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_MODIFIED});
            cursor.addRow(new Object[]{1L, 0L});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI is reported as a JPEG, the non-image bytes included.
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Nothing is stored: inserts return null, and deletes and updates report zero rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static void pickThreeSlots(CreateDispatchActivity wizard) {
        RecyclerView slots = wizard.findViewById(R.id.fapp_cd_days_recycler_view);
        // Only rows whose TimeSlot tag is available count, so i runs past unavailable rows until
        // three are picked.
        for (int i = 0, picked = 0; picked < 3; i++) {
            View slot = row(slots, i);
            if (((TimeSlot) slot.getTag()).isAvailable()) {
                click(slot);
                picked++;
            }
        }
        click(wizard.findViewById(R.id.fapp_cd_next));
    }

    private static Fragment step(CreateDispatchActivity wizard) {
        // The current step is whichever fragment sits in the wizard's container.
        return wizard.getSupportFragmentManager().findFragmentById(R.id.acd_fragment_container);
    }

    private static void click(View view) {
        // performClick returns true only when a click listener ran, so a view without one fails
        // here; the always-true wait then lets the click's work run.
        assertTrue(view.performClick());
        waitFor(() -> true);
    }

    /** Touches the spinner as a user does, then picks the item with this text. */
    private static void pick(Spinner spinner, String text) {
        long now = SystemClock.uptimeMillis();
        // An ACTION_UP at 0,0 reaches the spinner before the selection is set.
        spinner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        for (int i = 0; i < spinner.getCount(); i++) {
            if (text.equals(String.valueOf(spinner.getItemAtPosition(i)))) {
                spinner.setSelection(i);
                waitFor(() -> true);
                return;
            }
        }
        // A missing item fails the test, naming the text.
        throw new AssertionError("no " + text + " in the spinner");
    }

    private static View row(RecyclerView list, int position) {
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > position);
        // Measuring and laying out at 20000 by 20000 pixels makes the list bind rows down to that
        // height, since findViewHolderForAdapterPosition finds only rows that are laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 20000, 20000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
