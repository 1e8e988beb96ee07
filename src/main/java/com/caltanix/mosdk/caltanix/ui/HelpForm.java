/*
 * A help screen that only loads its named layout and hooks up the back button, whose click goes
 * through onBackPressed to the activity.
 */
package com.caltanix.mosdk.caltanix.ui;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;

import com.caltanix.mosdk.MOUtil;
import com.caltanix.mosdk.ui.MOActivity;
import com.caltanix.mosdk.ui.MOForm;

import java.util.HashMap;

public class      HelpForm extends MOForm
{
  public HelpForm( MOActivity aActivity, HashMap<String, Object> aArgs )
  {
    super( aActivity );
    Context aContext = getContext( );
    this.setContentView( MOUtil.getLayoutIdentifier( aContext, "mosdk_form_help" ) );

    // back
    ImageButton aBack = (ImageButton)findViewById( MOUtil.getIdentifier( aContext, "mosdk_id_back" ) );
    aBack.setOnClickListener( new View.OnClickListener( )
      {
        @Override
        public void onClick( View aView )
          {
            HelpForm.this.onBackPressed( );
          }
      }
    );
  }

  // Callbacks....
  @Override
  public void onBackPressed( )
    {
      // Back navigation is left entirely to the owning MOActivity.
      this.getActivity( ).back();
    }
}
