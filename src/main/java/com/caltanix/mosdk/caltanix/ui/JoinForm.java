/*
 * A sign-up form. The constructor binds four text fields, then hooks up back, reset and join
 * buttons. Reset clears the fields. Join checks the input in a fixed order and stops at the first
 * failure, showing its message. After all checks pass, it digests the first password and calls
 * join with the digest. join goes on to Plugin.join only when the platform has a login listener
 * registered. Past the click handler, only the digest travels, never the typed password.
 */
package com.caltanix.mosdk.caltanix.ui;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.caltanix.mosdk.MOLog;
import com.caltanix.mosdk.MOLoginListener;
import com.caltanix.mosdk.MOPlatform;
import com.caltanix.mosdk.MOUtil;
import com.caltanix.mosdk.caltanix.Plugin;
import com.caltanix.mosdk.ui.MOActivity;
import com.caltanix.mosdk.ui.MOForm;

import java.util.HashMap;

public class   JoinForm extends MOForm
{
  private EditText  mETUser;
  private EditText  mETPwd1;
  private EditText  mETPwd2;
  private EditText  mETEmail;

  public JoinForm( MOActivity aActivity, HashMap<String, Object> aArgs )
  {
    super( aActivity );
    Context aContext = getContext( );
    this.setContentView( MOUtil.getLayoutIdentifier( aContext, "mosdk_form_join" ) );

    // init
    mETUser  = (EditText)findViewById( MOUtil.getIdentifier( aContext, "mosdk_et_user" ) );
    mETPwd1  = (EditText)findViewById( MOUtil.getIdentifier( aContext, "mosdk_et_pwd1" ) );
    mETPwd2  = (EditText)findViewById( MOUtil.getIdentifier( aContext, "mosdk_et_pwd2" ) );
    mETEmail = (EditText)findViewById( MOUtil.getIdentifier( aContext, "mosdk_et_email" ) );

    // back
    ImageButton aBack = (ImageButton)findViewById( MOUtil.getIdentifier( aContext, "mosdk_id_back" ) );
    aBack.setOnClickListener( new View.OnClickListener( )
      {
        @Override
        public void onClick( View aView )
          {
            JoinForm.this.onBackPressed( );
          }
      }
    );

    // reset
    Button aReset = (Button)findViewById( MOUtil.getIdentifier( aContext, "mosdk_id_reset" ) );
    aReset.setOnClickListener( new View.OnClickListener( )
      {
        @Override
        public void onClick( View aView )
          {
            // Only the on-screen text is cleared; nothing else is reset.
            mETUser.setText( "" );
            mETPwd1.setText( "" );
            mETPwd2.setText( "" );
            mETEmail.setText( "" );
          }
      }
    );

    // join
    Button aJoin = (Button)findViewById( MOUtil.getIdentifier( aContext, "mosdk_id_join" ) );
    aJoin.setOnClickListener( new View.OnClickListener( )
      {
        @Override
        public void onClick( View aView )
          {
            // ...check name
            String aName = mETUser.getText( ).toString( ).trim( );
            String aPwd1 = mETPwd1.getText( ).toString( );
            String aPwd2 = mETPwd2.getText( ).toString( );
            String aEmail= mETEmail.getText( ).toString( );

            // Each check returns after one message, so the user sees only the first problem. For
            // example, an empty name with mismatched passwords reports just the empty name.
            if( ( aName == null ) || ( aName.isEmpty( ) ) )
              {
                MOUtil.infoMessageBS( aContext, "mosdk_str_i_acc_new_empty" );
                return;
              }

            // ...check user
            if( !MOUtil.validUser( aName ) )
              {
                MOUtil.infoMessageBS( aContext, "mosdk_str_i_invalid_acc" );
                return;
              }

            // ...check pwd1
            if( ( aPwd1 == null ) || ( aPwd1.isEmpty( ) ) )
              {
                // pwd empty
                MOUtil.infoMessageBS( aContext, "mosdk_str_i_pwd_empty" );
                return;
              }

            // ...pwd level
            if( !MOUtil.validPasswordLevel( aPwd1 ) )
              {
                MOUtil.infoMessageBS( aContext, "mosdk_str_i_pwd1_invalid" );
                return;
              }

            // ...check pwd2
            if( ( aPwd2 == null )|| ( aPwd2.isEmpty( ) ) )
              {
                // pwd empty
                MOUtil.infoMessageBS( aContext, "mosdk_str_i_pwd2_empty" );
                return;
              }

            // ...match
            if( !aPwd1.equals( aPwd2 ) )
              {
                MOUtil.infoMessageBS( aContext, "mosdk_str_i_pwd2_n_match" );
                return;
              }

            // ...email
            if( ( aEmail == null )|| ( aEmail.isEmpty( ) ) )
              {
                // email empty
                MOUtil.infoMessageBS( aContext, "mosdk_str_i_email_empty" );
                return;
              }

            if( !MOUtil.validEmail( aEmail ) )
              {
                MOUtil.infoMessageBS( aContext, "mosdk_str_i_email_invalid" );
                return;
              }

            // ...digest password1
            String aPwdD = MOUtil.digest( aPwd1 );

            if( !MOUtil.validPassword( aPwdD ) )
              {
                MOUtil.infoMessageBS( aContext, "mosdk_str_i_acc_or_pwd_error" );
                return;
              }

            // join
            JoinForm.this.join( aName, aPwdD, aEmail );
          }
       }
    );
  }

  // callbacks.
  @Override
  public void
    onBackPressed( )
      {
        this.getActivity( ).back();
      }

  // implementations.
  public void join(String aName, String aPassword, String aEmail )
    {
      // ...login listener
      MOPlatform      aPlatform = MOPlatform.instance( );
      // The listener is only tested for presence; it is not passed on, and Plugin.join gets the
      // activity and the three values.
      MOLoginListener aListener = aPlatform.getLoginListener( );

      if( aListener == null )
        {
          // With no listener set, nothing is sent and only a log line is written; the user sees no
          // message.
          MOLog.info( "LoginView.login: invalid listener" );
        }
      else
        {
          // ...join
          Plugin aAppin = Plugin.instance( );
          aAppin.join( this.getActivity( ), aName, aPassword, aEmail );
        }
    }
}
