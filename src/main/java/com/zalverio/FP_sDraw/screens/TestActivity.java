/*
 * Builds a developer-only diagnostics screen and runs a bitmap memory stress test from it.
 * onCreate assembles a scrolling column of section headers and buttons whose clicks go to listener
 * objects that get this activity, and it keeps references to the log, status, budget and input
 * views in public fields so those handlers can reach them. The test body, runMemoryTest, runs on a
 * separate thread held in the static testThread, which onStop interrupts. It reports through
 * appendLog, which moves any off-main-thread message onto the UI thread. collectMemorySnapshot and
 * formatMegabytes turn system memory readings into one compact text block, using -1 for any
 * reading that could not be taken and printing it as N/A.
 */
package com.zalverio.FP_sDraw.screens;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalverio.FP_sDraw.R;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import unnamed.InsetsPaddingListener;
import unnamed.DebugMenuClickListener;
import unnamed.Utils;
import unnamed.ClickHandler;
import unnamed.MemoryTestTask;
import unnamed.DebugSettingsListener;
import unnamed.ScreenHeader;
import unnamed.AppSettings;
import unnamed.RippleLayout;
import unnamed.PermissionHelper;
import unnamed.SystemBarsCompat;
import unnamed.CheckableRowView;
import unnamed.MemoryBudget;
import unnamed.MainMenuDialog;
import unnamed.Logger;
import unnamed.BudgetTextWatcher;

/**
 * A single activity instance owns these views; they stay null until onCreate builds them, so
 * updateBudgetText and appendLog check for null before touching budgetView and logView.
 */
public class TestActivity extends Activity
{
    private static final long MEGABYTE = 1000L * 1000L; // 1 MB = 1000000 bytes

    public TextView logView = null;    // Лог действий на странице теста
    public RippleLayout testButton = null; // Кнопка запускающая тест
    public TextView readyView = null;    // статус готовности - показывает подготовлен ли тест и надо ли сохранить работу
    public TextView budgetView = null; // текущий бюджет памяти
    public EditText limitInput = null; // поле ввода желаемого значения бюджета
    public boolean testRunning = false;
    /**
     * Static, so the thread reference outlives any single activity instance; onStop reads it to
     * stop a running test.
     */
    public static Thread testThread;

    // Построение страницы.
//
    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        // Settings are initialized before the layout is built, because several controls below read
        // their starting state from AppSettings.
        super.onCreate(savedInstanceState);

        AppSettings.initialize(this);
        Utils.prepareActivity(this);

        // Both Exception and OutOfMemoryError are caught and logged, so a failure while building
        // this screen leaves it partly built instead of crashing the app.
        try
            {
            // Хэндл для внутренних слоёв страницы
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // One shared params object with a 5 dp margin on every side is reused for all buttons
            // added through addButton.
            int m5 = Utils.dpToPx(5); buttonParams.setMargins(m5, m5, m5, m5);

            // Основной скролл контейнер страницы
            ScrollView scroll = new ScrollView(this);

            // Основной внутренний контейнер для всех плиток
            LinearLayout root = new LinearLayout(this);
            int m15 = Utils.dpToPx(15); root.setPadding(m15, m15, m15, m15);
            root.setOrientation(LinearLayout.VERTICAL);
            scroll.addView(root);

            // Верхний определительный блок с плашкой и иконкой
            ScreenHeader header = new ScreenHeader(this, "Панель розробника", R.drawable.ic_graduate);
            // The header wraps the scroll view, so the content scrolls under a fixed header, and
            // the wrapper becomes the content view.
            LinearLayout root_with_header = header.wrapWithHeader(scroll);
            root_with_header.setBackgroundColor(MainMenuDialog.backgroundColor);
            // setOnApplyWindowInsetsListener exists only from API 20, so older systems skip the
            // inset padding.
            if (Build.VERSION.SDK_INT >= 20) root_with_header.setOnApplyWindowInsetsListener(new InsetsPaddingListener(7));
            setContentView(root_with_header);

            // Плитка с предупреждением-заголовком
            addWarningNotice(root);

            // Блок диагностики - просмотр конфигурационных файлов и журнала изменений
            addSection(root, "Діагностика", "Швидкий перегляд стану пристрою, кешу налаштувань і файлів програми.");
            // Each button gets its own DebugMenuClickListener built with this activity and a
            // distinct number, so one listener class serves many buttons.
            addButton(root, buttonParams, "Показати дані пристрою та кеш", R.drawable.ic_list, new DebugMenuClickListener(this, 9));
            addButton(root, buttonParams, "Показати файлову структуру", R.drawable.ic_list, new DebugMenuClickListener( this,10));
            addButton(root, buttonParams, "Показати changelog", R.drawable.ic_list, new DebugMenuClickListener(this, 11));

            // Bitmap memory test section
            addSection(root, "Bitmap memory test",
                    "Allocates and fills 1024 x 1024 ARGB_8888"
                            + " bitmaps until OOM. Save your work first: Android may kill the app "
                            + "before an OOM can be caught. Leaving this screen stops the test.");
            // The returned view is kept in testButton so code outside onCreate can reach the start
            // button.
            testButton = addButton(root,buttonParams,"Test memory",R.drawable.ic_exclamation, new DebugMenuClickListener(this, 12));
            // Показатель готовности теста - покажет надо ли сохранить работу, или готовность к запуску
            readyView = new TextView(this);
            readyView.setText("Ready. Results measure additional allocations, not a guaranteed memory budget.");
            readyView.setTextColor(MainMenuDialog.secondaryTextColor);
            readyView.setTextSize(13);
            root.addView(readyView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            // Проверка диалогов-напоминаний
            addSection(root, "Нагадування після збереження", "Кнопки для перевірки трьох діалогів: відгук, Pro та подяка. Показ при реальному Save/Export працює тільки у free/beta збірках, бо Pro-режим навмисно вимикає ці нагадування.");
            addButton(root, buttonParams, "Показати діалог відгуку", R.drawable.ic_google_play, new DebugMenuClickListener(this, 13));
            addButton(root, buttonParams, "Показати діалог Pro", R.drawable.ic_buy, new DebugMenuClickListener(this, 14));
            addButton(root, buttonParams, "Показати діалог подяки", R.drawable.ic_check2, new DebugMenuClickListener(this, 15));
            addButton(root, buttonParams, "Показати наступне нагадування циклу", R.drawable.ic_buy, new DebugMenuClickListener(this, 16));
            addButton(root, buttonParams, "Показати нагадування при наступному Save/Export", R.drawable.ic_wait, new DebugMenuClickListener(this, 0));

            // Служебные переключатели и настройки
            addSection(root, "Налаштування та режими", "Службові перемикачі, які змінюють поведінку програми під час тестування.");
            // The label comes from the current ForcePaid flag, so the button offers the opposite
            // of the present state.
            final View forcePaidButton = addButton(
                    root,
                    buttonParams,
                    ((Boolean) AppSettings.get(AppSettings.forcePaidKey())).booleanValue()
                            ? "Вимкнути ForcePaid"
                            : "Увімкнути ForcePaid",
                    R.drawable.ic_buy,
                    null);
            // The listener is attached after creation because ClickHandler is built with the
            // button itself, which does not exist until addButton returns.
            forcePaidButton.setOnClickListener(new ClickHandler(this, forcePaidButton, 10));
            addButton(root,buttonParams,"Перемкнути заливку всіх шарів",R.drawable.menu_fill, new DebugMenuClickListener(this, 1));
            addButton(root,buttonParams,"Очистити палітру пензля",R.drawable.menu_brush, new DebugMenuClickListener(this, 2));
            addButton(root,buttonParams,"Очистити палітру фону",R.drawable.ic_background, new DebugMenuClickListener(this, 3));
            // Slider range is 0 to 20 in steps of 1, starting from the stored drawing delay;
            // changes go to DebugSettingsListener number 0.
            root.addView(SettingsScreen.createSliderRow(this,
                    "Затримка малювання",
                    "0 мс вимикає симуляцію. Значення додається до кожного stamp пензля для перевірки поведінки при повільному renderer-і.",
                    R.drawable.ic_wait,
                    0, 20, 1,
                    AppSettings.getDrawingDelayMs(),
                    new DebugSettingsListener(this, 0),
                    0, 0, false));

            addSection(root, "Налаштування бюджету",
                    "Лише для тестів пам'яті. За замовчуванням Android 2–7 бере 60% Java heap, "
                            + "Android 8+ — 40% системної RAM. Примусовий ліміт у МБ замінює обидві формули. "
                            + "1 МБ = 1 000 000 байт.");

            // Both percent sliders allow 1 to 100, so a zero percent budget cannot be chosen here.
            root.addView(SettingsScreen.createSliderRow(this,
                    "Відсоток для старих систем (heap)",
                    "Частка Runtime.maxMemory() на Android 2–7. Дефолт 60%.",
                    R.drawable.ic_list,
                    1, 100, 1,
                    AppSettings.getOldHeapPercent(),
                    new DebugSettingsListener(this, 1),
                    0, 0, false));

            root.addView(SettingsScreen.createSliderRow(this,
                    "Відсоток для нових систем (RAM)",
                    "Частка ActivityManager.totalMem на Android 8+. Дефолт 40%.",
                    R.drawable.ic_list,
                    1, 100, 1,
                    AppSettings.getNewRamPercent(),
                    new DebugSettingsListener(this, 2),
                    0, 0, false));

            // Красивенький заголовок для toggle custom mem
            CheckableRowView customLimitToggle = new CheckableRowView(this, false);
            customLimitToggle.setText("Примусовий ліміт у мегабайтах");
            // The toggle starts from the stored forced-budget flag; the input field below is
            // enabled from the same flag, so the two agree when the screen opens.
            customLimitToggle.setChecked(AppSettings.isForcedBudgetEnabled());
            customLimitToggle.setImage(R.drawable.ic_exclamation);

            // Пояснения к toggle
            TextView customLimitHint = new TextView(this);
            customLimitHint.setText("Якщо увімкнено, точне число в МБ замінює відсотки на всіх Android. Поле нижче активне лише з галочкою.");
            customLimitHint.setTextColor(MainMenuDialog.secondaryTextColor);
            customLimitHint.setTextSize(MainMenuDialog.smallTextSize);
            customLimitToggle.addContent(customLimitHint);
            root.addView(customLimitToggle);


            // Контейнер для кастомного бюджета
            LinearLayout customLimitRow = new LinearLayout(this);
            customLimitRow.setOrientation(LinearLayout.HORIZONTAL);
            customLimitRow.setGravity(Gravity.CENTER_VERTICAL);
            customLimitRow.setPadding(Utils.dpToPx(10), 0, Utils.dpToPx(10), Utils.dpToPx(8));
            // Поле ввода бюджета
            limitInput = new EditText(this);
            limitInput.setInputType(InputType.TYPE_CLASS_NUMBER);
            // A length of 6 digits caps the typed value at 999999 MB; the number input type keeps
            // out signs and decimal points.
            limitInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(6) });
            limitInput.setTextColor(MainMenuDialog.textColor);
            limitInput.setBackgroundColor(Color.argb(30, 255, 255, 255));
            limitInput.setHint("МБ");
            limitInput.setSelectAllOnFocus(true);
            int startupLimitMb = AppSettings.getForcedBudgetMb();
            // A stored limit of 0 or less leaves the field empty so the MB hint shows instead of a
            // zero.
            if (startupLimitMb > 0) limitInput.setText(String.valueOf(startupLimitMb));
            limitInput.setEnabled(AppSettings.isForcedBudgetEnabled());
            // Each edit goes to a BudgetTextWatcher built with this activity.
            limitInput.addTextChangedListener(new BudgetTextWatcher(this, 1));
            //Текстовое поле МБ бюджета
            TextView mbLabel = new TextView(this);
            mbLabel.setText(" МБ");
            mbLabel.setTextColor(MainMenuDialog.textColor);
            mbLabel.setTextSize(MainMenuDialog.normalTextSize);
            // Weight 1 with zero width lets the input take all space the MB label does not use.
            customLimitRow.addView(limitInput, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            customLimitRow.addView(mbLabel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            root.addView(customLimitRow);
            customLimitToggle.setOnClickListener(new DebugMenuClickListener(this,4));
            // Обновление текущего значения бюджета
            budgetView = new TextView(this);
            budgetView.setTextColor(MainMenuDialog.secondaryTextColor);
            budgetView.setTextSize(13);
            budgetView.setPadding(Utils.dpToPx(10), 0, Utils.dpToPx(10), Utils.dpToPx(8));
            root.addView(budgetView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));


            // Called only after budgetView is assigned; before that, updateBudgetText returns at
            // once and shows nothing.
            updateBudgetText();

            // Очистка временной папки
            addSection(root, "Очищення", "Дії з наслідками. Використовувати тільки коли треба перевірити поведінку з чистого стану.");
            // Кнопка очистки временной папки
            addButton(root,buttonParams,"Очистити тимчасову папку",R.drawable.ic_delete, new DebugMenuClickListener(this, 5));
            // Кнопка сброса настроек
            addButton(root,buttonParams,"Скинути всі налаштування програми",R.drawable.ic_delete_red, new DebugMenuClickListener(this, 6));

            // Тесты страницы на проверку обработки ошибок
            addSection(root, "Аварійні сценарії", "Хардкорні тести для перевірок, які мають пережити пошкоджений контекст або частково зламаний стан пам'яті.");
            // Кнопка теста сломанного контекста
            addButton(root,buttonParams,"Зламати контекст і кеші",R.drawable.ic_exclamation, new DebugMenuClickListener(this, 7));

            // Текстовый лог на странице
            addSection(root, "Журнал", "Сюди пишеться результат виконання кнопок на цьому екрані.");
            addButton(root,buttonParams,"Очистити журнал",R.drawable.ic_delete, new DebugMenuClickListener(this,8));

            // Окно для текстового лога
            logView = new TextView(this);
            logView.setText("Очікування команди\n");
            logView.setTextColor(MainMenuDialog.textColor);
            logView.setBackgroundColor(Color.argb(50,0,0,0));
            logView.setPadding(Utils.dpToPx(10),Utils.dpToPx(10),Utils.dpToPx(10),Utils.dpToPx(10));
            logView.setTextSize(10);
            // logView is added last, so the log sits at the bottom of the page below the button
            // that clears it.
            root.addView(logView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
        catch (Exception ex) { Logger.error(ex); }
        catch (OutOfMemoryError error) { Logger.error(error); }
    }
//
    @Override
    public final void onStop()
    {
        // The static field is read once into a local, so the null check and the interrupt act on
        // the same thread even if the field changes in between.
        Thread activeThread = testThread;
        // The interrupt either ends the test loop's Thread.sleep with an InterruptedException or
        // is seen by the loop's isInterrupted check, and either way the bitmaps are recycled.
        if (activeThread != null) activeThread.interrupt();
        super.onStop();
    }
//
// Добавление высокой - заголовочной плитки
//
    public final RippleLayout addButton(LinearLayout parent, LinearLayout.LayoutParams params, String text, int imageResId, View.OnClickListener listener)
    {
        // Builds one tappable row with text and icon, adds it to the parent with the given params,
        // and returns it so callers can keep or rewire it.
        RippleLayout btn = new RippleLayout(this);
        btn.setText(text);
        btn.setImage(imageResId);
        // A null listener is allowed so callers can attach one later that needs the returned view.
        if (listener != null) btn.setOnClickListener(listener);
        parent.addView(btn, params);
        return(btn);
    }
//
// Добавление короткой - подзаголовочной плитки
//
    public final void addSection(LinearLayout parent, String title, String description)
    {
        // Each section adds three views in order: a bold title, a smaller grey description, and a
        // thin divider line.
        TextView sectionTitle = new android.widget.TextView(this);
        sectionTitle.setText(title);
        sectionTitle.setTextColor(MainMenuDialog.textColor);
        sectionTitle.setTextSize(17);
        sectionTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        sectionTitle.setPadding(0, Utils.dpToPx(16), 0, Utils.dpToPx(4));
        parent.addView(sectionTitle);
        TextView sectionDescription = new android.widget.TextView(this);
        sectionDescription.setText(description);
        sectionDescription.setTextColor(MainMenuDialog.secondaryTextColor);
        sectionDescription.setTextSize(13);
        sectionDescription.setPadding(0, 0, 0, Utils.dpToPx(6));
        parent.addView(sectionDescription);
        android.widget.TextView divider = new android.widget.TextView(this);
        divider.setBackgroundColor(MainMenuDialog.dividerColor);
        // Math.max keeps the divider at least 1 pixel tall even where converting 1 dp to pixels
        // would give 0.
        parent.addView(divider, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.max(1, Utils.dpToPx(1))));
    }
//
// Добавление большого блока - внимание всё пропало...
//
    public final void addWarningNotice(LinearLayout parent)
    {
    // создание малюсенькой плитки с восклицательным знаком
    ImageView warningIcon = new android.widget.ImageView(this);
    // The icon and title go side by side in one horizontal row, with the longer warning text added
    // below that row.
    warningIcon.setImageResource(R.drawable.ic_exclamation);
    TextView warningTitle = new TextView(this);
    warningTitle.setPadding(Utils.dpToPx(15), 0, 0, 0);
    warningTitle.setTextSize(18);
    warningTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    warningTitle.setTextColor(MainMenuDialog.textColor);
    warningTitle.setText("Службові інструменти");
        // попытка засунуть маленькую иконку плитки и большой заголовок плитки на один уровень
    LinearLayout warningText = new LinearLayout(this);
    warningText.setPadding(0, 0, 0, Utils.dpToPx(8));
    warningText.setGravity(Gravity.CENTER_VERTICAL);
    warningText.addView(warningIcon, new LinearLayout.LayoutParams(Utils.dpToPx(60), Utils.dpToPx(60), 0));
    // The title takes weight 1 so it fills the width left after the fixed 60 dp icon.
    warningText.addView(warningTitle, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    parent.addView(warningText);
        // сама плитка с грустным текстом
    TextView warning = new TextView(this);
    warning.setPadding(0, Utils.dpToPx(8), 0, Utils.dpToPx(12));
    warning.setTextSize(15);
    warning.setTextColor(MainMenuDialog.secondaryTextColor);
    warning.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
    warning.setText("Цей екран призначений тільки для мене як розробника. Тут зібрані тестові дії, діагностика і швидкі перемикачі без локалізації та без захисту від необережних натискань.");
    parent.addView(warning);
    }

    /**
     * Recomputes the effective memory budget and shows it in decimal MB along with which rule
     * produced it.
     */
    public final void updateBudgetText()
    {
        if (budgetView == null) return;
        // A fresh MemoryBudget reads current memory info each call, so the text follows setting
        // changes as soon as this is called again.
        MemoryBudget budget = new MemoryBudget();
        budget.readMemoryInfo(this);
        long limit = budget.limit;
        String budgetSource;
        // The source label follows the same order the budget section describes: a forced limit
        // wins, otherwise API level picks heap percent below Android 8 or RAM percent from Android
        // 8 on.
        if (AppSettings.isForcedBudgetEnabled()) budgetSource = "примусовий ліміт у МБ";
        else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) budgetSource = "відсоток heap (старі системи)";
        else budgetSource = "відсоток RAM (нові системи)";
        // 1 МБ = 1000000 байт
        budgetView.setText(String.format(Locale.US, "Поточний бюджет: %.1f МБ (%s).", limit / (double)MEGABYTE, budgetSource));
    }

//////////////////////////////////////////////////////////////////////////
// Варианты логгирования
//////////////////////////////////////////////////////////////////////////

    public final void appendLog(final String message)
    {
        // Views may only be changed on the main thread; a call from the test thread posts a
        // MemoryTestTask carrying the message to the UI thread and returns without touching
        // logView.
        if (Thread.currentThread() != Looper.getMainLooper().getThread())
        {
            runOnUiThread(new MemoryTestTask(this, message, 0));
            return;
        }
        // Each message gets its own line in the on-screen log and is also passed to Logger.
        if (logView != null) logView.append(message + "\n");
        Logger.log(message);
    }

    /**
     * Body of the memory test thread: keeps 1024 x 1024 ARGB_8888 bitmaps, each filled with
     * opaque xorshift32 noise (seed 0x13579BDF), pausing 20 ms between them and logging a
     * snapshot about every 1000 ms, until an OutOfMemoryError or an interrupt. The bitmaps are
     * then recycled and the result reported through MemoryTestTask.
     */
    public final void runMemoryTest()
    {
        // The list holds strong references to every bitmap, so nothing allocated is freed until
        // the test ends and memory use only grows.
        final ArrayList<Bitmap> bitmaps = new ArrayList<>();
        final ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        final ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        final Debug.MemoryInfo debugMemoryInfo = new Debug.MemoryInfo();
        // Each bitmap is 1024 x 1024 pixels at 4 bytes per ARGB_8888 pixel, which is 4194304
        // bytes, shown as 4.2 MB.
        final int side = 1024;
        // One reusable row buffer is filled per pixel row and copied into the bitmap, so the fill
        // needs no full-size int array.
        final int[] row = new int[side];
        int seed = 0x13579BDF;
        long bytes = 0L;
        String result;
        try
        {
            // Memory info is read before logDeviceInfo, because that method takes total RAM from
            // this object.
            if (activityManager != null) activityManager.getMemoryInfo(memoryInfo);
            logDeviceInfo(activityManager, memoryInfo);
            final long start = SystemClock.uptimeMillis();
            // The BASE snapshot is taken before the first bitmap, so later samples can be compared
            // with it.
            appendLog("BASE " + collectMemorySnapshot(activityManager, memoryInfo, debugMemoryInfo));
            long lastSample = start;
            int done = 0;
            // These sums and maxima are in nanoseconds and cover only the bitmaps made since the
            // last logged sample; they are reset after each sample.
            long allocSum = 0L, allocMax = 0L, fillSum = 0L, fillMax = 0L;
            while (!Thread.currentThread().isInterrupted())
            {
                final long t0 = System.nanoTime();
                // Allocation is timed apart from the fill, as a (t1 - t0) and f (t2 - t1).
                final Bitmap bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
                final long t1 = System.nanoTime();
                for (int y = 0; y < side; y++)
                {
                    for (int x = 0; x < side; x++)
                    {
                        // Three shift-xor steps advance the xorshift32 state once per pixel, so
                        // each pixel gets a new value and the bitmap holds no repeating pattern.
                        seed ^= seed << 13;
                        seed ^= seed >>> 17;
                        seed ^= seed << 5;
                        // OR with 0xFF000000 sets the alpha byte to 255, so every pixel is opaque
                        // whatever the random bits are.
                        row[x] = seed | 0xFF000000;
                    }
                    // Writes one row: buffer offset 0, stride 1024, at x 0 and row y, 1024 wide
                    // and 1 high.
                    bitmap.setPixels(row, 0, side, 0, y, side, 1);
                }
                final long t2 = System.nanoTime();
                bitmaps.add(bitmap);
                // From API 19 the real allocation size is used; before that it is rowBytes times
                // height, cast to long first so the product cannot overflow int.
                bytes += Build.VERSION.SDK_INT >= 19 ? bitmap.getAllocationByteCount() : (long) bitmap.getRowBytes() * bitmap.getHeight();
                done++;
                // done is incremented before the sums are used, so the averages below never divide
                // by zero.
                allocSum += t1 - t0;
                allocMax = Math.max(allocMax, t1 - t0);
                fillSum += t2 - t1;
                fillMax = Math.max(fillMax, t2 - t1);
                final long now = SystemClock.uptimeMillis();
                // Samples are taken at most about once a second, measured on the uptime clock.
                if (now - lastSample >= 1000L)
                {
                    final long q0 = System.nanoTime();
                    final String snapshot = collectMemorySnapshot(activityManager, memoryInfo, debugMemoryInfo);
                    // q is how long collecting the snapshot took, in milliseconds, so the cost of
                    // measuring shows in the log.
                    final long q = (System.nanoTime() - q0) / 1000000L;
                    // Example: allocSum 50000000 ns over done 10 gives a=5.0 ms average. t is
                    // seconds since start, n the bitmaps held, bmp their summed size in MB.
                    appendLog(String.format(Locale.US, "t=%.1f n=%d bmp=%s a=%.1f/%.1f f=%.1f/%.1f q=%d\n%s",
                            (now - start) / 1000.0, bitmaps.size(), formatMegabytes(bytes),
                            allocSum / 1e6 / done, allocMax / 1e6, fillSum / 1e6 / done, fillMax / 1e6, q, snapshot));
                    lastSample = now;
                    done = 0;
                    allocSum = allocMax = fillSum = fillMax = 0L;
                }
                // The 20 ms pause is where an interrupt from onStop usually lands, raising
                // InterruptedException.
                Thread.sleep(20L);
            }
            // Reached only when the loop sees the interrupt flag outside the sleep; it reports the
            // same as the InterruptedException path.
            result = "Stopped after " + bitmaps.size() + " bitmaps (" + formatMegabytes(bytes) + " MB).";
        }
        catch (InterruptedException e)
        {
            result = "Stopped after " + bitmaps.size() + " bitmaps (" + formatMegabytes(bytes) + " MB).";
        }
        catch (OutOfMemoryError e)
        {
            // The bitmaps are released first, so the report below has memory to work with.
            final int count = bitmaps.size();
            // Recycling here frees the pixel memory before the result string is built.
            for (Bitmap b : bitmaps) b.recycle();
            bitmaps.clear();
            result = "OutOfMemoryError after " + count + " bitmaps (" + formatMegabytes(bytes) + " MB).";
        }
        catch (Exception e)
        {
            Logger.error(e);
            result = "Memory test failed: " + e;
        }
        finally
        {
            // Runs on every path, so bitmaps are recycled even after an interrupt or another
            // exception.
            for (Bitmap b : bitmaps) b.recycle();
            bitmaps.clear();
        }
        // The final result goes to the UI thread as a MemoryTestTask with mode 1, separate from
        // the mode 0 used for plain log lines.
        runOnUiThread(new MemoryTestTask(this, result, 1));
    }

    /**
     * Converts bytes to decimal MB with one decimal place; negative values, which mark unavailable
     * readings, print as N/A. Example: 4194304 gives "4.2".
     */
    public static String formatMegabytes(long bytes) {
        if (bytes < 0L) return "N/A";
        return(String.format(java.util.Locale.US, "%.1f", bytes / (double)MEGABYTE));
    }
//
// Логгирование данных телефона
// Выводит в лог конфигурацию телефона и причину последней остановки приложения
//
    public final void logDeviceInfo(ActivityManager activityManager, ActivityManager.MemoryInfo memoryInfo)
    {
        // Writes device facts, a description of the test configuration and how each logged field
        // is measured, and the last recorded process exit, all under one log tag, so a captured
        // log can be read on its own.
        int sdk = Build.VERSION.SDK_INT;
        // Process.is64Bit needs API 23; older systems report N/A.
        String bit = sdk >= 23 ? (android.os.Process.is64Bit() ? "64" : "32") : "N/A";
        // totalMem exists from API 16, and a zero or negative value also prints as N/A.
        String total_ram = sdk >= 16 && memoryInfo.totalMem > 0 ? formatMegabytes(memoryInfo.totalMem) : "N/A";
        String low_ram = "N/A";
        // isLowRamDevice needs API 19; any exception it throws keeps the N/A value.
        if (sdk >= 19 && activityManager != null) try { low_ram = String.valueOf(activityManager.isLowRamDevice()); } catch (Exception ignored) { }
        Log.i("BitmapMemoryTest", "DEVICE v=" + 2
                + " maker=" + Build.MANUFACTURER
                + " model=" + Build.MODEL
                + " android=" + Build.VERSION.RELEASE
                + " api=" + Build.VERSION.SDK_INT
                + " bits=" + bit
                + " ram=" + total_ram
                + " lowRam=" + low_ram);
        Log.i("BitmapMemoryTest", "CONFIG bitmap=1024x1024/ARGB_8888"
                + " fill=xorshift32-opaque seed=0x13579BDF"
                + " reuse=no pause=20ms"
                + " sample=1000ms");
        Log.i("BitmapMemoryTest", "UNITS memory=decimal MB; t=seconds; a/f/q=ms;"
                + " psi=percent; N/A=unavailable; BASE=before first bitmap");
        Log.i("BitmapMemoryTest", "SRC device=Build.*; bits=Process.is64Bit(API23+);"
                + " ram=ActivityManager.MemoryInfo.totalMem(API16+);"
                + " lowRam=ActivityManager.isLowRamDevice(API19+)");
        Log.i("BitmapMemoryTest", "SRC t=SystemClock.uptimeMillis-start;"
                + " n=retained bitmap count; bmp=sum Bitmap.getAllocationByteCount(API19+)"
                + " else rowBytes*height");
        Log.i("BitmapMemoryTest", "SRC Debug.getMemoryInfo: pR=dalvikPss+nativePss+otherPss;"
                + " pT=getTotalPss (includes SwapPss); sp=pT-pR(API23+, kernel-dependent);"
                + " sw=getMemoryStat(summary.total-swap)(API23+)");
        Log.i("BitmapMemoryTest", "SRC ActivityManager.getMemoryInfo: av=availMem th=threshold"
                + " low=lowMemory; Runtime: j=(totalMemory-freeMemory)/maxMemory;"
                + " nat=Debug.getNativeHeapAllocatedSize");
        Log.i("BitmapMemoryTest", "SRC /proc/meminfo: sf=SwapFree/SwapTotal;"
                + " /proc/pressure/memory: psi=some/full avg10; both optional");
        Log.i("BitmapMemoryTest", "SRC System.nanoTime: a=createBitmap avg/max;"
                + " f=setPixels loop avg/max; a/f=completed bitmaps since last sample,"
                + " no pause/UI; q=metrics collection");
        Log.i("BitmapMemoryTest", "SRC PREV_EXIT=ActivityManager.getHistoricalProcessExitReasons"
                + "(API30+); reason/status/time/description=ApplicationExitInfo;"
                + " may be unrelated to this test");

        // Exit reasons need API 30 and a non-null ActivityManager; any failure is logged as
        // PREV_EXIT N/A with the exception's class name.
        if (sdk >= 30 && activityManager != null) {
            try {
                List<ApplicationExitInfo> exits = SystemBarsCompat.getExitReasons(
                        activityManager, getPackageName());
                if (!exits.isEmpty()) {
                    // Only the first entry of the returned list is logged; an empty list logs
                    // nothing.
                    ApplicationExitInfo exit = exits.get(0);
                    String description = exit.getDescription();
                    if (description == null) description = "N/A";
                    // Описание не должно разрывать строку лога; длина ограничена 200 символами.
                    description = description.replace('\n', ' ').replace('\r', ' ');
                    // Example: a 250 character description keeps its first 200 characters.
                    if (description.length() > 200) description = description.substring(0, 200);
                    Log.i("BitmapMemoryTest", "PREV_EXIT pid=" + exit.getPid()
                            + " time=" + exit.getTimestamp()
                            + " reason=" + exit.getReason()
                            + " status=" + exit.getStatus()
                            + " desc=" + description);
                }
                } catch (Exception error) {
                    Log.i("BitmapMemoryTest", "PREV_EXIT N/A (" + error.getClass().getSimpleName() + ")");
            }
        }
    }


//////////////////////////////////////////////////////////////////////////

    public static String collectMemorySnapshot(ActivityManager activityManager,
                                                ActivityManager.MemoryInfo memoryInfo,
                                                Debug.MemoryInfo debugMemoryInfo) {
        // Every reading starts at -1, so any value the code cannot read prints as N/A through
        // formatMegabytes.
        long privateMemory = -1L;
        long totalPss = -1L;
        long shared = -1L;
        long swapPss = -1L;
        try {
            // Fills the caller's reusable Debug.MemoryInfo; the PSS fields are in kilobytes, hence
            // the multiply by 1024.
            Debug.getMemoryInfo(debugMemoryInfo);
            // The cast to long comes before the sum so adding the three int fields cannot
            // overflow. Example: 10000 + 20000 + 5000 KB is 35840000 bytes, shown as 35.8.
            privateMemory = (long) debugMemoryInfo.dalvikPss
                    + debugMemoryInfo.nativePss + debugMemoryInfo.otherPss;
            privateMemory *= 1024L;
            totalPss = debugMemoryInfo.getTotalPss() * 1024L;
            // sp and sw are only collected on API 23+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // sp is total PSS minus the three summed parts, clamped to 0 so it never prints
                // negative.
                shared = Math.max(0L, totalPss - privateMemory);
                String swapSummary = PermissionHelper.getTotalSwapSummary(debugMemoryInfo);
                if (swapSummary != null) {
                    // A value that is not a number throws NumberFormatException, which the catch
                    // below absorbs, leaving sw as N/A.
                    long swap = Long.parseLong(swapSummary);
                    // The upper bound keeps swap times 1024 inside a long: (2^53 - 1) x 1024 is
                    // still below 2^63.
                    if (swap >= 0L && swap <= (1L << 53) - 1L) swapPss = swap * 1024L;
                }
            }
        } catch (Exception ignored) { /* Keep -1 values if diagnostics fail. */ }
        // The shared MemoryInfo is cleared first, so a failed read does not leave the previous
        // sample's availMem in the caller's object.
        memoryInfo.availMem = -1L;
        long availableMemory = -1L;
        long threshold = -1L;
        String lowMemory = "N/A";
        if (activityManager != null) {
            try {
                activityManager.getMemoryInfo(memoryInfo);
                availableMemory = memoryInfo.availMem;
                threshold = memoryInfo.threshold;
                // lowMemory prints as 1 or 0, and stays N/A when there is no ActivityManager or
                // the call fails.
                lowMemory = memoryInfo.lowMemory ? "1" : "0";
            } catch (Exception ignored) {
                memoryInfo.availMem = -1L;
            }
        }
        long swapFree = -1L, swapTotal = -1L;
        // Only the SwapFree and SwapTotal lines are used; the file is closed by
        // try-with-resources, and an unreadable file leaves both at -1.
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.startsWith("SwapFree:") && !line.startsWith("SwapTotal:")) continue;
                // Example: "SwapTotal:  2097148 kB" splits into "SwapTotal:", "2097148", "kB", and
                // field 1 is the value in kilobytes.
                String[] fields = line.trim().split("\\s+");
                if (fields.length < 2) continue;
                long value = Long.parseLong(fields[1]);
                // Same bound as for swap PSS, so the kilobyte to byte multiply cannot overflow.
                if (value < 0L || value > (1L << 53) - 1L) continue;
                if (line.startsWith("SwapFree:")) swapFree = value * 1024L;
                else swapTotal = value * 1024L;
            }
        } catch (Exception ignored) { /* Optional procfs data. */ }
        String psiSome = "N/A", psiFull = "N/A";
        // Each line of the memory pressure file is scanned for its avg10 figure; lines with some
        // or full at the start set the matching value, and other lines are ignored.
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/pressure/memory"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int avg10 = line.indexOf("avg10=");
                if (avg10 < 0) continue;
                int begin = avg10 + "avg10=".length();
                int end = line.indexOf(' ', begin);
                // The value runs from just after "avg10=" to the next space, or to the end of the
                // line. Example: "some avg10=1.50 avg60=0.80" gives "1.50".
                String value = end < 0 ? line.substring(begin) : line.substring(begin, end);
                double percent = Double.parseDouble(value);
                // Values outside 0 to 100, or NaN, are skipped so only plausible percentages are
                // shown.
                if (Double.isNaN(percent) || percent < 0.0 || percent > 100.0) continue;
                if (line.startsWith("some ")) psiSome = String.format(Locale.US, "%.2f", percent);
                else if (line.startsWith("full ")) psiFull = String.format(Locale.US, "%.2f", percent);
            }
        } catch (Exception ignored) { /* Optional PSI data. */ }
        Runtime runtime = Runtime.getRuntime();
        // Heap in use is the allocated heap minus its free part; javaMax is the most the runtime
        // will grow to.
        long javaUsed = runtime.totalMemory() - runtime.freeMemory();
        long javaMax = runtime.maxMemory();
        // The result has four lines: process PSS and swap, system available memory, Java and
        // native heap, then swap space and memory pressure, each in decimal MB unless marked
        // otherwise.
        return "pR=" + formatMegabytes(privateMemory) +
                " pT=" + formatMegabytes(totalPss) +
                " sp=" + formatMegabytes(shared) +
                " sw=" + formatMegabytes(swapPss) +
                "\nav=" + formatMegabytes(availableMemory) +
                " th=" + formatMegabytes(threshold) +
                " low=" + lowMemory +
                "\nj=" + formatMegabytes(javaUsed) + '/' + formatMegabytes(javaMax) +
                " nat=" + formatMegabytes(Debug.getNativeHeapAllocatedSize()) +
                "\nsf=" + formatMegabytes(swapFree) + '/' + formatMegabytes(swapTotal) +
                " psi=" + psiSome + '/' + psiFull;
    }
}
