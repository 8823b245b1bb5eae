/*
 * Builds the training menu screen: one vertical container is filled first with up to seven lesson
 * buttons created here, then with entries supplied by SimUx, and a back button closes the screen.
 * Tapping a lesson opens a chooser dialog. Its three buttons lead to a theory dialog, an external
 * video link, or a practice launch of VelographII_act that carries practice_mode, lesson_number
 * and, for most lessons, sample_type extras. Lesson numbers from 1 to 7 are the shared key for
 * titles, theory text, images, video URLs and practice routing. The SimUx menu dialog is handed to
 * SimUx on save, on restore and on destroy so that it survives activity recreation.
 */
package com.syvador.velograph_ii;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class TrainingMenuActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_training_menu);

        // The order of these steps matters because every step appends to the same
        // training_buttons_container: the hardware lesson buttons land on top, and the SimUx
        // lessons and extras follow below them. Restoring the menu dialog runs last and receives
        // savedInstanceState, which is null on a fresh start.
        setupTrainingButtons();
        SimUx.AddSimLessons(this, (android.widget.LinearLayout) findViewById(R.id.training_buttons_container));
        SimUx.AddTrainingMenuExtras(this, (android.widget.LinearLayout) findViewById(R.id.training_buttons_container));
        setupBackButton();
        SimUx.RestoreMenuDialog(this, (android.widget.LinearLayout) findViewById(R.id.training_buttons_container), savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // SimUx writes its menu dialog state into outState after the framework has saved its own
        // state, and onCreate passes the same bundle back to RestoreMenuDialog after recreation.
        SimUx.SaveMenuDialog(this, outState);
    }

    @Override
    protected void onDestroy() {
        // The SimUx dialog is dismissed before super.onDestroy while the activity window still
        // exists, because a dialog left showing past destruction makes Android report a leaked
        // window.
        SimUx.DismissMenuDialog(this);
        super.onDestroy();
    }

    /**
     * onResume also runs right after onCreate on first start, so AddSimLessons is called on the
     * container there as well, and again every time the user returns to this screen from a lesson
     * or from another activity.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Обновляем список уроков при возврате
        SimUx.AddSimLessons(this, (android.widget.LinearLayout) findViewById(R.id.training_buttons_container));
    }

    /**
     * The back button only finishes this activity, which returns the user to whichever screen
     * launched it.
     */
    private void setupBackButton() {
        Button backButton = (Button) findViewById(R.id.button_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Creates one styled button per theory title and appends each one to the container. For these
     * buttons to sit above the SimUx entries, this must run before them in onCreate. When
     * SimUx.HardwareLessonsVisible() is false, nothing is added here.
     */
    private void setupTrainingButtons() {
        // Уроки с оборудованием показываются не всегда
        if (!SimUx.HardwareLessonsVisible()) return;

        // Массив с названиями уроков
        final String[] lessonTitles = {
            getResources().getString(R.string.lesson1_theory_title),
            getResources().getString(R.string.lesson2_theory_title),
            getResources().getString(R.string.lesson3_theory_title),
            getResources().getString(R.string.lesson4_theory_title),
            getResources().getString(R.string.lesson5_theory_title),
            getResources().getString(R.string.lesson6_theory_title),
            getResources().getString(R.string.lesson7_theory_title)
        };

        // The array order defines the lesson numbers: index 0 becomes lesson 1 and index 6 becomes
        // lesson 7, and every lookup below depends on that mapping.
        android.widget.LinearLayout buttonsContainer = (android.widget.LinearLayout) findViewById(R.id.training_buttons_container);

        // Создаем кнопки для всех элементов массива
        for (int i = 0; i < lessonTitles.length; i++) {
            Button lessonButton = new Button(this);
            lessonButton.setText(lessonTitles[i]);
            // The text size is in sp, but the padding, minimum height and margin set below are raw
            // pixels, so they look smaller on denser screens.
            lessonButton.setTextSize(16);
            lessonButton.setPadding(24, 20, 24, 20);
            lessonButton.setMinHeight(56);

            lessonButton.setBackgroundResource(R.drawable.bg_card_start_selector);
            lessonButton.setTextColor(0xFF1A1A1A);
            lessonButton.setGravity(android.view.Gravity.START | android.view.Gravity.CENTER_VERTICAL);

            // Сохраняем номер урока для обработчика
            final int lessonNumber = i + 1;

            lessonButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // lessonNumber is a final copy made on each pass of the loop, so every
                    // listener keeps its own value, and subtracting 1 maps it back to the title
                    // index. For example, the third button passes 3 together with lessonTitles[2].
                    showLessonTypeDialog(lessonNumber, lessonTitles[lessonNumber-1]);
                }
            });

            android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
            );
            params.setMargins(0, 0, 0, 12); // отступ снизу
            lessonButton.setLayoutParams(params);

            buttonsContainer.addView(lessonButton);
        }
    }

    /**
     * The dialog uses its positive, neutral and negative slots for theory, practice and video.
     * Pressing any of these builder buttons closes the dialog before its handler runs.
     */
    private void showLessonTypeDialog(final int lessonNumber, final String lessonTitle) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(lessonTitle);
        builder.setMessage("Выберите тип занятия:");

        builder.setPositiveButton("Теория", (dialog, which) -> {
            // Открываем теоретическое занятие
            startTheoryActivity(lessonNumber, lessonTitle);
        });

        builder.setNeutralButton("Практика", (dialog, which) -> {
            // Открываем практическое занятие
            startPracticeActivity(lessonNumber, lessonTitle);
        });

        builder.setNegativeButton(getResources().getString(R.string.video), (dialog, which) -> {
            openVideo(lessonNumber);
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The URL is looked up by lesson number. Lesson 4 has no case, so it falls to default like any
     * number outside 1 to 7, and the user gets the not-available toast. The same toast appears
     * when a URL resource is an empty string.
     */
    private void openVideo(int lessonNumber) {
        String videoUrl = null;
        
        switch (lessonNumber) {
            case 1: videoUrl = getResources().getString(R.string.lesson1_video_url); break;
            case 2: videoUrl = getResources().getString(R.string.lesson2_video_url); break;
            case 3: videoUrl = getResources().getString(R.string.lesson3_video_url); break;
            case 5: videoUrl = getResources().getString(R.string.lesson5_video_url); break;
            case 6: videoUrl = getResources().getString(R.string.lesson6_video_url); break;
            case 7: videoUrl = getResources().getString(R.string.lesson7_video_url); break;
            default: videoUrl = null; break;
        }
        
        if (videoUrl != null && !videoUrl.isEmpty()) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl));
            // FLAG_ACTIVITY_NEW_TASK opens the handling app in its own task instead of stacking it
            // on this menu's task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(intent);
            } catch (Exception e) {
                // startActivity throws ActivityNotFoundException when no installed app can handle
                // the URL, and catching Exception turns that or any other launch failure into a
                // short toast showing the exception message.
                Toast.makeText(this, "Не удалось открыть видео: " + e.getMessage(), 
                             Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, "Видео для этого урока пока недоступно",
                         Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The 1 to 7 range check makes sure that theoryTextResId returns a real resource id, since
     * getString(0) would throw Resources.NotFoundException. Any other number only shows a toast
     * with the title.
     */
    private void startTheoryActivity(int lessonNumber, String lessonTitle) {
        // Открываем новый диалог с теоретическим контентом для всех уроков
        if (lessonNumber >= 1 && lessonNumber <= 7) {
            showTheoryDialog(lessonNumber, lessonTitle, getResources().getString(theoryTextResId(lessonNumber)));
        } else {
            // Для других уроков показываем тост
            Toast.makeText(this,
                "Открытие теории для " + lessonTitle,
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a lesson number to its theory text resource and returns 0 as a no-resource marker for
     * any other number, so callers must check the range before they pass the result to getString.
     */
    private static int theoryTextResId(int lessonNumber) {
        switch (lessonNumber) {
            case 1: return R.string.lesson1_theory_text;
            case 2: return R.string.lesson2_theory_text;
            case 3: return R.string.lesson3_theory_text;
            case 4: return R.string.lesson4_theory_text;
            case 5: return R.string.lesson5_theory_text;
            case 6: return R.string.lesson6_theory_text;
            case 7: return R.string.lesson7_theory_text;
            default: return 0;
        }
    }

    /**
     * Odd lessons (1, 3, 5, 7) share the theory_exit_point drawable and even lessons (2, 4, 6)
     * share time_delay. A result of 0 means no image, and showTheoryDialog checks for it before
     * setting the picture.
     */
    private static int theoryImageResId(int lessonNumber) {
        switch (lessonNumber) {
            case 1: return R.drawable.theory_exit_point;
            case 2: return R.drawable.time_delay;
            case 3: return R.drawable.theory_exit_point;
            case 4: return R.drawable.time_delay;
            case 5: return R.drawable.theory_exit_point;
            case 6: return R.drawable.time_delay;
            case 7: return R.drawable.theory_exit_point;
            default: return 0;
        }
    }

    /**
     * The dialog_theory layout is inflated with a null parent, so the layout_ attributes on its
     * root are not applied. The text view is then filled, and the lesson image is attached only
     * when one exists.
     */
    private void showTheoryDialog(int lessonNumber, String lessonTitle, String theoryText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // finalLessonTitle is the value the image click listener captures, and it becomes the
        // title of the enlarged-image dialog.
        String finalLessonTitle = lessonTitle;
        builder.setTitle(lessonTitle + " - Теория");
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_theory, null);
        TextView theoryTextView = dialogView.findViewById(R.id.text_theory);
        ImageView theoryImageView = dialogView.findViewById(R.id.image_theory);

        theoryTextView.setText(theoryText);

        // Загружаем изображение
        final int imageResource = theoryImageResId(lessonNumber);
        // When the image id is 0, the ImageView keeps whatever the layout gives it and gets no
        // click handler, so tapping it does nothing.
        if (imageResource != 0) {
            theoryImageView.setImageResource(imageResource);

            // Добавляем изменение масштаба по клику
            theoryImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens a second dialog on top of this one, and the theory dialog stays open
                    // underneath until it is closed separately.
                    showEnlargedImageDialog(imageResource, finalLessonTitle);
                }
            });

            // Делаем ImageView кликабельным
            theoryImageView.setClickable(true);
            theoryImageView.setFocusable(true);
        }

        builder.setView(dialogView);
        builder.setPositiveButton("Закрыть", (dialog, which) -> {
            dialog.dismiss();
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Показывает увеличенное изображение в диалоговом окне
     */
    private void showEnlargedImageDialog(int imageResource, String lessonTitle) {
        // Wraps a square ImageView in a padded vertical LinearLayout, and FIT_CENTER scales the
        // drawable to fit inside that square without cropping while keeping its aspect ratio.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(lessonTitle + " - Увеличенное изображение");

        // Создаем ImageView для увеличенного изображения
        ImageView enlargedImageView = new ImageView(this);
        enlargedImageView.setImageResource(imageResource);
        enlargedImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // Устанавливаем размер для увеличенного изображения
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        // The side of the square leaves 100 px of the width and 200 px of the height for the
        // dialog frame and padding. For example, a 1080 x 2340 px screen gives min(980, 2140) =
        // 980 px for both width and height.
        int maxSize = Math.min(screenWidth - 100, screenHeight - 200);

        android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(
            maxSize, maxSize
        );
        // This gravity belongs to the layout params, so it centers the image within the vertical
        // container; the container's own gravity also centers its contents.
        params.gravity = android.view.Gravity.CENTER;
        enlargedImageView.setLayoutParams(params);

        // Добавляем отступы
        android.widget.LinearLayout container = new android.widget.LinearLayout(this);
        container.setOrientation(android.widget.LinearLayout.VERTICAL);
        container.setGravity(android.view.Gravity.CENTER);
        container.setPadding(20, 20, 20, 20);
        container.addView(enlargedImageView);

        builder.setView(container);
        builder.setPositiveButton("Закрыть", (dialog, which) -> {
            dialog.dismiss();
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Lessons 1 and 5 launch VelographII_act directly: lesson 1 sends no sample_type extra, and
     * lesson 5 sends sample_type 1. Lessons 2, 3, 4, 6 and 7 go through showSampleSelectionDialog
     * first. Any other number only shows a toast with the title.
     */
    private void startPracticeActivity(int lessonNumber, String lessonTitle) {
        // Открываем практическое занятие
        if (lessonNumber == 1) {
            // Урок 1: Запускаем VelographII_act без диалога выбора
            Intent intent = new Intent(this, VelographII_act.class);
            // These extra keys must match the keys the receiving activity reads, because they tell
            // it to run practice mode for this lesson number.
            intent.putExtra("practice_mode", true);
            intent.putExtra("lesson_number", lessonNumber);
            startActivity(intent);
        } else if (lessonNumber == 2) {
            // Урок 2: Показываем выбор образца
            showSampleSelectionDialog(lessonNumber, lessonTitle);
        } else if (lessonNumber == 3) {
            // Урок 3: Показываем выбор образца
            showSampleSelectionDialog(lessonNumber, lessonTitle);
        } else if (lessonNumber == 4) {
            // Урок 4: Показываем выбор образца
            showSampleSelectionDialog(lessonNumber, lessonTitle);
        } else if (lessonNumber == 5) {
            // Урок 5: Запускаем VelographII_act с образцом 1
            Intent intent = new Intent(this, VelographII_act.class);
            intent.putExtra("practice_mode", true);
            intent.putExtra("lesson_number", lessonNumber);
            intent.putExtra("sample_type", 1); // Образец 1
            startActivity(intent);
        } else if (lessonNumber == 6) {
            // Урок 6: Показываем выбор образца
            showSampleSelectionDialog(lessonNumber, lessonTitle);
        } else if (lessonNumber == 7) {
            // Урок 7: Показываем выбор образца
            showSampleSelectionDialog(lessonNumber, lessonTitle);
        } else {
            // Для других уроков показываем заглушку
            Toast.makeText(this,
                "Открытие практики для " + lessonTitle,
                Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Показывает окно выбора образца для практики урока
     * @param lessonNumber номер урока
     * @param lessonTitle название урока
     */
    private void showSampleSelectionDialog(int lessonNumber, String lessonTitle) {
        // The message comes from a string resource for each lesson, where lesson 2 uses its
        // practice step text. A lesson without its own branch gets the generic prompt.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(lessonTitle + " - Практика");

        if (lessonNumber == 2) {
            builder.setMessage(getResources().getString(R.string.practice_lesson2_step0));
        } else if (lessonNumber == 3) {
            builder.setMessage(getResources().getString(R.string.lesson3_sample_selection));
        } else if (lessonNumber == 4) {
            builder.setMessage(getResources().getString(R.string.lesson4_sample_selection));
        } else if (lessonNumber == 5) {
            builder.setMessage(getResources().getString(R.string.lesson5_sample_selection));
        } else if (lessonNumber == 6) {
            builder.setMessage(getResources().getString(R.string.lesson6_sample_selection));
        } else if (lessonNumber == 7) {
            builder.setMessage(getResources().getString(R.string.lesson7_sample_selection));
        } else {
            builder.setMessage("Выберите образец");
        }

        // The buttons depend on the lesson. Lesson 3 offers sample_co2 (sample_type 1) and
        // sample_v2 (sample_type 2). Lesson 4 offers only sample_co2 (1), and lessons 6 and 7
        // offer only sample_no (1). Every other lesson, including 2, gets sample_co3 (1), and
        // lesson 2 also gets sample_v2 (2). Each lambda captures lessonNumber and this activity,
        // and every launch sets practice_mode to true.
        if (lessonNumber == 3) {
            builder.setPositiveButton(getResources().getString(R.string.sample_co2), (dialog, which) -> {
                Intent intent = new Intent(this, VelographII_act.class);
                intent.putExtra("practice_mode", true);
                intent.putExtra("lesson_number", lessonNumber);
                intent.putExtra("sample_type", 1); // Образец 1
                startActivity(intent);
            });

            builder.setNegativeButton(getResources().getString(R.string.sample_v2), (dialog, which) -> {
                Intent intent = new Intent(this, VelographII_act.class);
                intent.putExtra("practice_mode", true);
                intent.putExtra("lesson_number", lessonNumber);
                intent.putExtra("sample_type", 2); // Образец 2
                startActivity(intent);
            });
        } else if (lessonNumber == 4) {
            builder.setPositiveButton(getResources().getString(R.string.sample_co2), (dialog, which) -> {
                Intent intent = new Intent(this, VelographII_act.class);
                intent.putExtra("practice_mode", true);
                intent.putExtra("lesson_number", lessonNumber);
                intent.putExtra("sample_type", 1); // Образец 1
                startActivity(intent);
            });
        } else if (lessonNumber == 6 || lessonNumber == 7) {
            builder.setPositiveButton(getResources().getString(R.string.sample_no), (dialog, which) -> {
                Intent intent = new Intent(this, VelographII_act.class);
                intent.putExtra("practice_mode", true);
                intent.putExtra("lesson_number", lessonNumber);
                intent.putExtra("sample_type", 1); // Образец 1
                startActivity(intent);
            });
        } else {
            builder.setPositiveButton(getResources().getString(R.string.sample_co3), (dialog, which) -> {
                Intent intent = new Intent(this, VelographII_act.class);
                intent.putExtra("practice_mode", true);
                intent.putExtra("lesson_number", lessonNumber);
                intent.putExtra("sample_type", 1); // Образец 1
                startActivity(intent);
            });

            // Для урока 2 добавляем кнопку V2
            if (lessonNumber == 2) {
                builder.setNegativeButton(getResources().getString(R.string.sample_v2), (dialog, which) -> {
                    Intent intent = new Intent(this, VelographII_act.class);
                    intent.putExtra("practice_mode", true);
                    intent.putExtra("lesson_number", lessonNumber);
                    intent.putExtra("sample_type", 2); // Образец 2
                    startActivity(intent);
                });
            }
        }

        // Cancel is added for every lesson in the neutral slot, so it never replaces a sample
        // button in the positive or negative slot.
        builder.setNeutralButton("Отмена", (dialog, which) -> {
            dialog.dismiss();
        });

        AlertDialog alert = builder.create();
        alert.show();
    }
}
