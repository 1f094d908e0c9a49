/*
 * Builds and publishes a moment post made of text plus either up to nine images or one recorded
 * video, with a visibility choice and topic tags. The flex layout holds the picked media views and
 * keeps the add tile as its last child, while filePaths mirrors the picked local files. On
 * publish, images are compressed first when publishStyle is 0. fileUploadAndSubData then uploads
 * the files one at a time, collecting each returned short URL in imgUrls, and only after the last
 * upload does submitData send the post. Topic checkboxes are filled from a server list unless a
 * topic came with the launch, and that topic then replaces any checked ones.
 */
package yzy.cc.main.home;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.android.flexbox.FlexboxLayout;
import com.l1512.frame.enter.HuiImage;
import com.l1512.frame.enter.lib.callback.DialogCallback;
import com.l1512.frame.enter.lib.callback.HttpCallback;
import com.l1512.frame.enter.lib.callback.RespEntity;
import com.l1512.frame.enter.lib.excption.CodeException;
import com.l1512.frame.utils.HuiComments;
import com.l1512.frame.utils.HuiFuns;
import com.l1512.frame.utils.HuiToolCtx;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import yzy.cc.base.HttpRequest;
import yzy.cc.base.SectActivity;
import yzy.cc.bean.FileUploadInfo;
import yzy.cc.bean.MomentTopic;
import yzy.cc.main.MainActivity;
import yzy.cc.main.R;
import yzy.cc.util.AppUtil;
import yzy.cc.util.BitmapUtil;
import yzy.cc.util.FileUtil;
import yzy.cc.util.gallery.GalleryHelper;
import yzy.cc.util.gallery.ImageInfo;
import yzy.cc.util.video.VideoPlayActivity;

public class MomentsSendActivity extends SectActivity {
	static final String BUG = "MomentsSendActivity";

	FlexboxLayout flexLayout;
	LinearLayout linear_checkbox, linear_whoLook;
	TextView tv_look_text;
	EditText et_content;
	Button btn_publish;

	MomentTopic mTopic;

	/**
	 * Local files waiting to be uploaded, in upload order; for a video it holds the saved
	 * thumbnail first and then the video file.
	 */
	List<String> filePaths = new ArrayList<>();
	/**
	 * Short URLs returned by the uploads, appended in the same order as filePaths and joined with
	 * commas into the publish request.
	 */
	List<String> imgUrls = new ArrayList<>();
	/**
	 * 0 selects the image flow and any other value the video flow; it decides the add tile icon,
	 * the click action, whether compression runs and the progress text.
	 */
	int publishStyle = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		flexLayout = findViewById(R.id.flexLayout);
		linear_checkbox = findViewById(R.id.linear_checkbox);
		linear_whoLook = findViewById(R.id.linear_whoLook);
		tv_look_text = findViewById(R.id.tv_look_text);
		et_content = findViewById(R.id.et_content);
		btn_publish = findViewById(R.id.btn_publish);

		publishStyle = getIntentValue();
		mTopic = getIntentValue(1);

		// The null path makes the add tile, which stays the last child; addImgViewToFlexLayout
		// inserts before it and later code finds it at getChildCount() - 1.
		flexLayout.addView(getImgView(null));

		linear_whoLook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HuiComments.showSelectDialog("", MomentsSendActivity.this,
						new String[]{"公开", "活动好友可见"}, new HuiComments.SelectCallback() {
					@Override
					public void onSelect(int index, String text) {
						tv_look_text.setText(text);
					}
				});
			}
		});

		btn_publish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Only images go through compression; the video flow uploads its thumbnail and
				// video files unchanged.
				if (publishStyle == 0) {
					BitmapUtil.executeCompressTask(MomentsSendActivity.this, filePaths, new BitmapUtil.CompressCallback() {
						@Override
						public void onCallback(List<String> filePaths) {
							fileUploadAndSubData(filePaths, 0);
						}
					});
				} else {
					fileUploadAndSubData(filePaths, 0);
				}
			}
		});

		getMomentTopic();
	}

	/**
	 * Loads the topic list and adds one checkbox per topic to linear_checkbox after its existing
	 * children, which getCheckedTopicIds later reads from index 1 on.
	 */
	private void getMomentTopic() {
		httpPost(HttpRequest.momentTopicList(10000), new HttpCallback<List<MomentTopic>>() {
			@Override
			public void onResponse(RespEntity<List<MomentTopic>> resp) {
				List<MomentTopic> topicList = resp.getResult();
				for (MomentTopic momentTopic : topicList) {
					CheckBox checkBox = getCheckBoxTopic(momentTopic);
					linear_checkbox.addView(checkBox);
				}

				// A topic passed in at launch fixes the topic, so the picker is hidden even when
				// the list is non-empty; otherwise it shows only when at least one topic came
				// back.
				if (mTopic != null) {
					linear_checkbox.setVisibility(View.GONE);
				} else {
					linear_checkbox.setVisibility(AppUtil.isEmpty(topicList) ? View.GONE : View.VISIBLE);
				}
			}
		});
	}

	/**
	 * Returns the ids of checked topics as a comma-separated string, for example "3,7" when topics
	 * 3 and 7 are checked, or "" when none are checked.
	 */
	private String getCheckedTopicIds() {
		int childCount = linear_checkbox.getChildCount();
		// One child means no topic checkboxes were added, so there is nothing to read.
		if (childCount == 1) {
			return "";
		}
		StringBuilder stringBuilder = new StringBuilder("");

		CheckBox childAt;
		// Starts at 1, so child 0 is never read; every later child must be a CheckBox tagged with
		// its MomentTopic or the cast fails.
		for (int i = 1; i < childCount; i++) {
			childAt = (CheckBox) linear_checkbox.getChildAt(i);
			if (childAt.isChecked()) {
				stringBuilder.append(((MomentTopic) childAt.getTag()).id);
				stringBuilder.append(",");
			}
		}
		// Drops the trailing comma: "3,7," becomes "3,7".
		return stringBuilder.length() > 0 ? stringBuilder.deleteCharAt(stringBuilder.length() - 1).toString() : "";
	}

	private void submitData() {
		String pathS = TextUtils.join(",", imgUrls);
		// Visibility is taken from the label the dialog set: matching the first option gives 0,
		// and any other text gives 1.
		int onlyBeFriend = tv_look_text.getText().toString().equals("公开") ? 0 : 1;
		String topicIds = getCheckedTopicIds();
		// A launch topic overrides any checked boxes, so exactly that one id is sent.
		if (mTopic != null) {
			topicIds = mTopic.id + "";
		}

		httpPost(HttpRequest.momentsPublish(publishStyle, onlyBeFriend, et_content.getText().toString().trim(),
				topicIds, pathS), new HttpCallback() {
			@Override
			public void onResponse(RespEntity resp) {
				// Notifies listeners registered under the moments list class name, then closes
				// this screen.
				broadWatch(MomentsListActivity.class.getName(), null);
				finish();
			}

			@Override
			public void handlerFailed(CodeException e) {
				super.handlerFailed(e);
				// Clearing the collected URLs lets a later publish re-upload everything without
				// the earlier URLs being sent twice.
				imgUrls.clear();
			}
		});
	}

	/**
	 * Uploads filePaths[index], then calls itself with index + 1 from the success callback, so
	 * uploads run strictly one after another; with three files it runs for indexes 0, 1 and 2,
	 * then calls submitData. An empty list skips uploading and publishes text only.
	 */
	private void fileUploadAndSubData(final List<String> filePaths, final int index) {
		if (AppUtil.isEmpty(filePaths)) {
			submitData();
			return;
		}
		final String path = filePaths.get(index);
		httpUpload("https://upload.example/f/u/", null, "file", new File(path), new HttpCallback<List<FileUploadInfo>>() {
			@Override
			public void onResponse(RespEntity<List<FileUploadInfo>> resp) {
				// Only the first entry of the upload result is used.
				imgUrls.add(resp.getResult().get(0).shorturl);
				if (index + 1 < filePaths.size()) {
					fileUploadAndSubData(filePaths, index + 1);
				} else {
					submitData();
				}
			}

			@Override
			public void inProgress(float progress) {
				if (publishStyle == 0) {
					// progress is a fraction, so 0.456 on the second image shows 2 and 45 percent
					// after the int cast.
					setDaisyMsg("正在发布第" + (index + 1) + "张图片" + (int) (progress * 100) + "%");
				} else {
					setDaisyMsg("正在发布视频");
				}
			}

			@Override
			public void handlerFailed(CodeException e) {
				super.handlerFailed(e);
				// Any upload failure stops the chain, and the URLs gathered so far are dropped.
				imgUrls.clear();
			}
		});
	}

	/**
	 * A null path builds the add tile; a non-null path builds a thumbnail that previews on click
	 * and offers deletion on long click.
	 */
	private ImageView getImgView(final String path) {
		// Three tiles per row: the screen width, less getPxs(36), is split into thirds. For
		// example, 1080 less 108 gives 324 px squares.
		int width = (HuiToolCtx.getInstance().getScreenWidth() - HuiToolCtx.getInstance().getPxs(36)) / 3;
		FlexboxLayout.LayoutParams layoutParams = new FlexboxLayout.LayoutParams(width, width);
		final ImageView imageView = new ImageView(this);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageView.setLayoutParams(layoutParams);
		if (path == null) {
			imageView.setImageResource(publishStyle == 0 ? R.drawable.icon_add_img : R.drawable.icon_add_video);
		} else {
			HuiImage.getInstance().from(this, path).loaderCrop(imageView);
		}
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (path == null) {
					if (publishStyle == 0) {
						selectImg();
					} else {
						startVideoActivity();
					}
				} else {
					GalleryHelper.startPreviewImageActivity(MomentsSendActivity.this, new String[]{path}, 0, true);
				}
			}
		});
		if (path != null) {
			imageView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					HuiComments.showAlertDialog(MomentsSendActivity.this, "提示", "是否删除图片?", "确定", "取消", new DialogCallback() {
						@Override
						public void callback() {
							// After removal the add tile is the last child again, and it is shown
							// in case it was hidden at the nine-image limit.
							flexLayout.removeView(imageView);
							filePaths.remove(path);
							flexLayout.getChildAt(flexLayout.getChildCount() - 1).setVisibility(View.VISIBLE);
						}
					});
					return true;
				}
			});
		}
		return imageView;
	}

	private void startVideoActivity() {
		// Request code 0 only checks; the dialog's confirm path passes 1 to actually request the
		// permissions.
		if (getCameraPermissions(0)) {// 权限是否同意和是否有权限
			GalleryHelper.startVideoRecordActivity(this, new GalleryHelper.VideoRecordCallback() {
				@Override
				public void callback(String videoPath) {
					addVideoImgView(videoPath);
				}
			});
		} else {
			HuiComments.showAlertDialog(this, "提示", "发布话题视频需要访问您的相机权限、麦克风权限，如需发布请点击授权", "授权", "取消", new DialogCallback() {
				@Override
				public void callback() {
					getCameraPermissions(1);
				}
			});
		}
	}

	/**
	 * The video tile is half the usable width, placed first, and hides the add tile, so only one
	 * video can be added.
	 */
	private void addVideoImgView(final String videoPath) {
		int width = (HuiToolCtx.getInstance().getScreenWidth() - HuiToolCtx.getInstance().getPxs(36)) / 2;
		FlexboxLayout.LayoutParams layoutParams = new FlexboxLayout.LayoutParams(width, width);
		final ImageView imgView = new ImageView(this);
		imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imgView.setLayoutParams(layoutParams);
		// Glide decodes a frame of the video as a bitmap; that frame is saved as a temp file and
		// queued before the video, so the upload order is thumbnail, then video.
		Glide.with(this).load(videoPath).asBitmap().into(new SimpleTarget<Bitmap>() {
			@Override
			public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> anim) {
				imgView.setImageBitmap(bitmap);
				String imgPath = FileUtil.getInstance().saveBitmapToTempFile(bitmap);
				filePaths.add(imgPath);
				filePaths.add(videoPath);
			}
		});

		imgView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				VideoPlayActivity.startThis(MomentsSendActivity.this, videoPath);
			}
		});

		imgView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				HuiComments.showAlertDialog(MomentsSendActivity.this, "提示", "是否删除视频?", "确定", "取消", new DialogCallback() {
					@Override
					public void callback() {
						flexLayout.removeView(imgView);
						flexLayout.getChildAt(flexLayout.getChildCount() - 1).setVisibility(View.VISIBLE);
						// Clearing the whole list removes both the thumbnail and the video paths
						// added for this tile.
						filePaths.clear();
					}
				});
				return true;
			}
		});
		flexLayout.addView(imgView, 0);
		//添加视频后移除添加按钮
		flexLayout.getChildAt(flexLayout.getChildCount() - 1).setVisibility(View.GONE);
	}

	/**
	 * Inserts the image before the add tile. Ten children means nine images plus the tile, so the
	 * tile is hidden; for example, the ninth image brings the count to 10.
	 */
	private void addImgViewToFlexLayout(ImageInfo result) {
		flexLayout.addView(getImgView(result.imgPath), flexLayout.getChildCount() - 1);
		View iv_add = flexLayout.getChildAt(flexLayout.getChildCount() - 1);
		if (flexLayout.getChildCount() >= 10) {
			iv_add.setVisibility(View.GONE);
		} else {
			iv_add.setVisibility(View.VISIBLE);
		}
		filePaths.add(result.imgPath);
	}

	private void selectImg() {
		if (MainActivity.getPermissions(this, 2, 0)) {
			HuiFuns.pickImageMulti(getCtxProxy(), false, new HuiFuns.FunsCallback() {
				@Override
				public void onSuccess(Bitmap bitmap, String path) {
					Log.d(BUG, "selectImg path: " + path);
					addImgViewToFlexLayout(new ImageInfo(path));
				}

				@Override
				public void onFailed(String e) {

				}
			}, new HuiFuns.OnMultiSelectCallback() {
				@Override
				public void onAction() {
					// Limits the gallery pick to the remaining slots: with 4 images already
					// chosen, at most 5 more can be picked.
					GalleryHelper.startActivity(9 - filePaths.size(), MomentsSendActivity.this, new GalleryHelper.GalleryCallback() {
						@Override
						public void callback(List<ImageInfo> list) {
							for (int i = 0; i < list.size(); i++) {
								addImgViewToFlexLayout(list.get(i));
							}
							Log.d(BUG, "files: " + list.size());
						}
					});
				}
			});
		} else {
			HuiComments.showAlertDialog(this, "提示", "发布话题图文需要访问您的系统相册权限、相机权限、存储权限、视频权限，如需发布请点击授权",
					"授权", "取消", new DialogCallback() {
				@Override
				public void callback() {
					MainActivity.getPermissions(MomentsSendActivity.this, 2, 1);
				}
			});
		}
	}

	/**
	 * Builds an unchecked, single-line checkbox labelled with the topic title between # signs, and
	 * tags it with the topic so getCheckedTopicIds can read its id.
	 */
	private CheckBox getCheckBoxTopic(MomentTopic topic) {
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		//设置Gravity
		layoutParams.gravity = Gravity.START;
		layoutParams.topMargin = 40;

		CheckBox checkBox = new CheckBox(this);
		checkBox.setEllipsize(TextUtils.TruncateAt.END);
		checkBox.setSingleLine();
		checkBox.setTextColor(ActivityCompat.getColor(this, R.color.colorPrimary));

		//Vertically center
		checkBox.setGravity(Gravity.CENTER_VERTICAL);
		checkBox.setLayoutParams(layoutParams);
		checkBox.setButtonTintList(ActivityCompat.getColorStateList(this, R.color.checkbox_statelist_color));
		checkBox.setTag(topic);
		checkBox.setText("#" + topic.title + "#");

		return checkBox;
	}

	/**
	 * 只用6.0之后才检测，否则没用
	 * return TRUE 为有权限
	 */
	private boolean getCameraPermissions(int requestCode) {
		// Runtime permissions only exist from Android 6.0 (M), so earlier versions count as
		// granted.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return true;
		List<String> permList = new ArrayList<>();
		if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			permList.add(Manifest.permission.CAMERA);
		}
		if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			permList.add(Manifest.permission.RECORD_AUDIO);
		}

		// Returns false whenever either camera or microphone is missing; requestCode only decides
		// whether a system request is also made, and that request always uses code 0.
		if (permList.size() > 0) {
			if (requestCode != 0)
				ActivityCompat.requestPermissions(this, permList.toArray(new String[permList.size()]), 0);
			return false;
		}
		return true;
	}

	/**
	 * Supplies the layout that the SectActivity base presumably inflates, since onCreate finds
	 * views right after super.onCreate.
	 */
	@Override
	public int getLayoutResID() {
		return R.layout.activity_moments_send;
	}
}
