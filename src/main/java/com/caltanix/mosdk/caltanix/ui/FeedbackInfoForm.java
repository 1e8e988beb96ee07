/*
 * A feedback detail screen: the constructor loads a layout found by its resource name, looks up
 * one view at a time by name, and hooks up a back button and an image button. Six text labels are
 * filled in. The title, content and reply labels get fixed text. The created, reply-time and
 * reply-cs labels get text from MOUtil.getLocalizedString, given a key and a second string. The
 * back click goes through onBackPressed to the owning activity. The image click swaps that
 * button's picture for a named drawable.
 */
package com.caltanix.mosdk.caltanix.ui;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.caltanix.mosdk.MOUtil;
import com.caltanix.mosdk.ui.MOActivity;
import com.caltanix.mosdk.ui.MOForm;

import java.util.HashMap;

public class      FeedbackInfoForm extends MOForm
{
  private ImageButton mIBImage;
  private TextView    mTVTitle;
  private TextView    mTVContent;
  private TextView    mTVTime;
  private TextView    mTVReply;
  private TextView    mTVReplyTime;
  private TextView    mTVReplyCS;

  public FeedbackInfoForm( MOActivity aActivity, HashMap<String, Object> aArgs )
  {
    super( aActivity );
    Context aContext = getContext( );
    // Ids are looked up by name at run time, so every findViewById below relies on this layout
    // having those ids. If an id is missing, findViewById returns null and the cast-then-call on
    // the next lines throws.
    this.setContentView( MOUtil.getLayoutIdentifier( aContext, "mosdk_form_feedback_info" ) );

    // back
    ImageButton aBack = (ImageButton)findViewById( MOUtil.getIdentifier( aContext, "mosdk_id_back" ) );
    aBack.setOnClickListener( new View.OnClickListener( )
      {
        @Override
        public void onClick( View aView )
          {
            // Goes through the overridden onBackPressed, so the on-screen button and that override
            // share one way of going back.
            FeedbackInfoForm.this.onBackPressed( );
          }
      }
    );

    ImageButton aIB = (ImageButton)findViewById( MOUtil.getIdentifier( aContext, "mosdk_id_image" ) );
    aIB.setOnClickListener( new View.OnClickListener( )
      {
        @Override
        public void onClick( View aView )
          {
            FeedbackInfoForm.this.onImage( );
          }
      }
    );
    // Kept in a field because onImage has no view argument and must reach this same button later.
    mIBImage = aIB;

    // title
    TextView aTV = (TextView)findViewById( MOUtil.getIdentifier( aContext, "mosdk_tv_title" ) );
    aTV.setText( "ABCDEFG-HIJKLMN" );
    mTVTitle = aTV;

    // content
    TextView aTV1 = (TextView)findViewById( MOUtil.getIdentifier( aContext, "mosdk_tv_content" ) );
    aTV1.setText( "OPQ-RST-UVW-XYZ" );
    mTVContent = aTV1;

    // created
    TextView aTV2 = (TextView)findViewById( MOUtil.getIdentifier( aContext, "mosdk_tv_created" ) );
    // aTitle is reused for all three localized lookups, and each result is set on its label
    // straight away.
    String   aTitle = MOUtil.getLocalizedString( aContext, "mosdk_form_feedback_info_t1", "2016-08-08 20:08:08" );
    aTV2.setText( aTitle );
    mTVTime = aTV2;

    // reply
    TextView aTV3 = (TextView)findViewById( MOUtil.getIdentifier( aContext, "mosdk_tv_reply" ) );
    aTV3.setText( "U can say u abc" );
    mTVReply = aTV3;

    // reply time
    TextView aTV4 = (TextView)findViewById( MOUtil.getIdentifier( aContext, "mosdk_tv_reply_time" ) );
    aTitle = MOUtil.getLocalizedString( aContext, "mosdk_form_feedback_info_t2", "2016-08-08 20:20:20" );
    aTV4.setText( aTitle );
    mTVReplyTime = aTV4;

    // reply cs
    TextView aTV5 = (TextView)findViewById( MOUtil.getIdentifier( aContext, "mosdk_tv_reply_cs" ) );
    aTitle = MOUtil.getLocalizedString( aContext, "mosdk_form_feedback_info_cs", "ABC" );
    aTV5.setText( aTitle );
    mTVReplyCS = aTV5;
  }

  // Callbacks...
  @Override
  public void           onBackPressed( )
    {
      // The owning MOActivity decides which screen comes back.
      this.getActivity( ).back();
    }

  private void          onImage( )
    {
      ImageButton aIB = mIBImage;
      // The drawable is looked up by name on each click; repeated clicks set the same image again.
      aIB.setImageResource( MOUtil.getDrawableIdentifier( getContext( ), "mosdk_caltanix_icon_120" ) );
    }
}
