/*
 * A screen listing auths through a FeedbacksAdapter, with back and add buttons. Tapping a row
 * looks up the auth id at that position, as the adapter does, and asks the Plugin singleton to log
 * in with that id through the owning activity. The add button moves the activity to
 * FeedbackInfoForm; back goes through onBackPressed.
 */
package com.caltanix.mosdk.caltanix.ui;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.caltanix.mosdk.MOConstants;
import com.caltanix.mosdk.MOLog;
import com.caltanix.mosdk.MOPlatform;
import com.caltanix.mosdk.MOUtil;
import com.caltanix.mosdk.caltanix.Plugin;
import com.caltanix.mosdk.ui.MOActivity;
import com.caltanix.mosdk.ui.MOForm;

import java.util.HashMap;

public class      FeedbacksForm extends MOForm implements MOConstants
{
  public FeedbacksForm( MOActivity aActivity, HashMap<String, Object> aArgs )
  {
    super( aActivity );
    Context aContext = getContext( );
    this.setContentView( MOUtil.getLayoutIdentifier( aContext, "mosdk_form_feedbacks" ) );

    // back
    ImageButton aBack = (ImageButton)findViewById( MOUtil.getIdentifier( aContext, "mosdk_id_back" ) );
    aBack.setOnClickListener( new View.OnClickListener( )
      {
        @Override
        public void onClick( View aView )
          {
            FeedbacksForm.this.onBackPressed( );
          }
      }
    );

    ImageButton aAdd = (ImageButton)findViewById( MOUtil.getIdentifier( aContext, "mosdk_id_add" ) );
    aAdd.setOnClickListener( new View.OnClickListener( )
      {
        @Override
        public void onClick( View aView )
          {
            FeedbacksForm.this.onAdd( );
          }
      }
    );

    // feedback list
    final Plugin         aAppin   = Plugin.instance( );
    FeedbacksAdapter     aAdapter = new FeedbacksAdapter( );
    ListView             aLV      = (ListView)findViewById( MOUtil.getIdentifier( aContext, "mosdk_lv_items" ) );
    aLV.setAdapter( aAdapter );
    aLV.setOnItemClickListener( new AdapterView.OnItemClickListener( )
      {
        @Override
        public void onItemClick( AdapterView<?> aParent, View aView, int aPosition, long aID )
          {
            MOPlatform aPlatform = MOPlatform.instance( );
            String[]   aIds = aPlatform.getAuthIds( );

            // Uses the same indexing as the adapter's getView. The tapped row matches this id only
            // if the platform's id order has not changed since the list was drawn.
            String     aId = aIds[ aPosition ];
            aAppin.authLogin( FeedbacksForm.this.getActivity( ), aId );
          }
      }
    );
  }

  // Callbacks....
  @Override
  public void onStop( )
    {
      super.onStop( );
      // Logs after the superclass has handled onStop.
      MOLog.info( "FeedbacksForm.onStop" );
    }

  @Override
  public void onBackPressed( )
    {
      this.getActivity( ).back();
    }

  private void onAdd( )
    {
      // The target form is named by its class and passed to the activity's state call, along with
      // true.
      this.getActivity( ).state( FeedbackInfoForm.class, true );
    }
}
