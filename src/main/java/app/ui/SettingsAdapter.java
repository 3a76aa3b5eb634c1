/*
 * Builds the twelve rows of a thermostat settings list from one Device2 and writes the user's
 * edits straight back into that same object. getItemViewType maps each position to one of five row
 * kinds, and getView passes the position to the matching builder. The builders are sliders for the
 * numeric values, a two-button radio for the seasonal mode, a pair of switch buttons for relay
 * polarity, read-only version rows, and a relay link row. Each builder reuses a recycled view when
 * given one, reading its child views from a holder kept in the view tag. It then attaches
 * listeners that update the shared settings object as the controls change.
 */
package app.ui;

import adapters.SwitchButton;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import gallatro.mihome.R;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.Locale;

import app.device.Device2;
import app.device.DeviceDao;

public class SettingsAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context context;

    /**
     * Held by reference: every listener below assigns into this object, so edits are visible to
     * whoever holds the same Device2; this class has no copy or save step.
     */
    private Device2 settings;

    public SettingsAdapter(Context context, Device2 settings) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.settings = settings;
    }

    /**
     * Sets up both buttons from one flag, passing relayPolarity to the ON button and its negation
     * to the OFF button, so the two buttons always receive opposite values for that argument.
     */
    private void setPolarityButtons(final SwitchButton switchOn, final SwitchButton switchOff, boolean relayPolarity) {

        switchOn.setup("ON",
                R.drawable.on_selected_button_notext,
                R.drawable.legacy_button_notext,
                relayPolarity, false);

        switchOff.setup("OFF",
                R.drawable.off_selected_button_notext,
                R.drawable.legacy_button_notext,
                !relayPolarity, false);

    }

    /**
     * Fills the read-only rows at positions 10 (hardware) and 11 (firmware), showing "v1.0" when
     * the matching version field is null.
     */
    private View getFirmwareView(final int position, View view, ViewGroup parent) {
        InfoHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.item_settings_info, parent, false);
            holder = new InfoHolder(view);
        } else
            holder = (InfoHolder) view.getTag();

        switch (position) {
            case 10:
                holder.title.setText(R.string.thermostatsettings_hardwarerevision);
                holder.info.setText(settings.hardwareVersion == null ? "v1.0" : settings.hardwareVersion);
                break;
            case 11:
                holder.title.setText(R.string.thermostatsettings_firmwarerevision);
                // The firmware string is parsed as a number and rounded up to one decimal: "2.13"
                // gives 21.3, ceil gives 22.0, dividing gives 2.2, shown as "2.2".
                holder.info.setText(settings.firmwareVersion == null ? "v1.0" : String.format("%.1f", Math.ceil(Double.parseDouble(settings.firmwareVersion) * 10.0) / 10.0));
                break;
        }

        return view;
    }


    /**
     * The link row has no holder; every call rebinds it through bindLinkRelayView, which looks up
     * the relay again each time.
     */
    private View getLinkRelayView(View linkRelayView, ViewGroup linkRelayParent) {
        if (linkRelayView == null)
            linkRelayView = inflater.inflate(R.layout.item_settings_link_relay, linkRelayParent, false);

        bindLinkRelayView(linkRelayView);
        return linkRelayView;
    }

    private View getRadioView(View radioView, ViewGroup radioParent) {
        RadioHolder holder;

        if (radioView == null) {
            radioView = inflater.inflate(R.layout.item_settings_radio, radioParent, false);
            holder = new RadioHolder(radioView);
        } else
            holder = (RadioHolder) radioView.getTag();

        holder.title.setText(R.string.thermostatsettings_wintersummermode);
        holder.leftButton.setText(R.string.thermostatsettings_mode_winter);
        holder.rightButton.setText(R.string.thermostatsettings_mode_summer);

        // Any value other than exactly "Summer", including null, checks the left (winter) button.
        holder.group.check((settings.seasonalMode != null && settings.seasonalMode.equals("Summer") ?
                holder.rightButton : holder.leftButton).getId());

        // Final copy so the anonymous listener can reach the buttons of this particular row.
        final RadioHolder captured = holder;

        holder.group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Maps the checked id back to a string: the right button stores "Summer", every
                // other id stores "Winter".
                settings.seasonalMode = (i == captured.rightButton.getId() ? "Summer" : "Winter");
            }
        });

        return radioView;
    }

    private View getSwitchView(View switchView, ViewGroup switchParent) {
        SwitchHolder holder;

        if (switchView == null) {
            switchView = inflater.inflate(R.layout.item_settings_switch, switchParent, false);
            holder = new SwitchHolder(switchView);
        } else
            holder = (SwitchHolder) switchView.getTag();

        holder.title.setText(R.string.thermostatsettings_relaypolarity);

        // Draws the buttons from the stored polarity before the click listeners are replaced
        // below.
        setPolarityButtons(holder.switchOn, holder.switchOff, settings.relayPolarity);

        final SwitchHolder captured = holder;

        holder.switchOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each click writes the flag first and then sets up both buttons again from the
                // new value, so the pair stays opposite.
                settings.relayPolarity = true;
                setPolarityButtons(captured.switchOn, captured.switchOff, true);
            }
        });

        holder.switchOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                settings.relayPolarity = false;
                setPolarityButtons(captured.switchOn, captured.switchOff, false);
            }
        });

        return switchView;
    }

    private View getSliderView(final int position, View sliderView, ViewGroup sliderParent) {
        SliderHolder holder;

        if (sliderView == null) {
            sliderView = inflater.inflate(R.layout.item_settings_slider, sliderParent, false);
            holder = new SliderHolder(sliderView);
        } else
            holder = (SliderHolder) sliderView.getTag();

        // Detached before setMax and setProgress so that moving the bar of a recycled row cannot
        // fire the listener from its previous binding, which would write a value for that earlier
        // position into settings.
        holder.slider.setOnSeekBarChangeListener(null);

        // Slider progress is the value shifted by its minimum (and scaled by 10 for decimal values)
        switch (position) {
            case 0:
                holder.title.setText(R.string.thermostatsettings_temperaturecalibration);
                holder.value.setText(formatOneDecimal(settings.temperatureCalibrationValue));
                holder.minValue.setText(formatOneDecimal(-20.0));
                holder.maxValue.setText(formatOneDecimal(20.0));
                holder.slider.setMax(400);
                // Calibration spans -20.0 to 20.0 in 0.1 steps, so 400 steps; a value of 1.5 gives
                // (1.5 + 20) * 10 = 215, and out-of-range values are clamped to 0 or 400.
                holder.slider.setProgress(Math.min(400, Math.max(0, (int) ((settings.temperatureCalibrationValue + 20.0) * 10.0))));
                break;
            case 1:
                holder.title.setText(R.string.thermostatsettings_humiditycalibration);
                holder.value.setText(formatInteger(settings.humidityCalibrationValue));
                holder.minValue.setText(formatInteger(-20));
                holder.maxValue.setText(formatInteger(20));
                holder.slider.setMax(40);
                // Integer steps from -20 to 20; subtracting -20 adds 20, so -5 gives progress 15.
                holder.slider.setProgress(Math.min(40, Math.max(0, settings.humidityCalibrationValue - -20)));
                break;
            case 2:
                holder.title.setText(R.string.thermostatsettings_comfortmodehysteresis);
                holder.value.setText(formatOneDecimal(settings.comfortModeHysteresisValue));
                holder.minValue.setText(formatOneDecimal(0.5));
                // The upper label reads 10.0, the value that progress 95 maps back to as 95 / 10 +
                // 0.5.
                holder.maxValue.setText(formatOneDecimal(9.5 + 0.5));
                holder.slider.setMax(95);
                // A hysteresis of 2.0 gives (2.0 - 0.5) * 10 = 15; the int cast truncates toward
                // zero before clamping to 0..95.
                holder.slider.setProgress(Math.min(95, Math.max(0, (int) ((settings.comfortModeHysteresisValue - 0.5) * 10.0))));
                break;
            case 3:
                holder.title.setText(R.string.thermostatsettings_ecomodehysteresis);
                holder.value.setText(formatOneDecimal(settings.ecoModeHysteresisValue));
                holder.minValue.setText(formatOneDecimal(0.5));
                holder.maxValue.setText(formatOneDecimal(9.5 + 0.5));
                holder.slider.setMax(95);
                holder.slider.setProgress(Math.min(95, Math.max(0, (int) ((settings.ecoModeHysteresisValue - 0.5) * 10.0))));
                break;
            case 5:
                holder.title.setText(R.string.thermostatsettings_wintermoderesponsetime);
                holder.value.setText(formatInteger(settings.winterResponseTime));
                holder.minValue.setText(formatInteger(10));
                holder.maxValue.setText(formatInteger(120));
                holder.slider.setMax(110);
                // Range 10 to 120, so progress 0..110; a response time of 30 sits at progress 20.
                holder.slider.setProgress(Math.min(110, Math.max(0, settings.winterResponseTime - 10)));
                break;
            case 6:
                holder.title.setText(R.string.thermostatsettings_summermoderesponsetime);
                holder.value.setText(formatInteger(settings.summerResponseTime));
                holder.minValue.setText(formatInteger(1));
                holder.maxValue.setText(formatInteger(120));
                holder.slider.setMax(119);
                // Range 1 to 120 gives 119 steps; a value of 1 sits at progress 0.
                holder.slider.setProgress(Math.min(119, Math.max(0, settings.summerResponseTime - 1)));
                break;
            case 7:
                holder.title.setText(R.string.thermostatsettings_trvwarmuptimelimit);
                holder.value.setText(formatInteger(settings.etrvWarmupTimeLimit));
                holder.minValue.setText(formatInteger(0));
                holder.maxValue.setText(formatInteger(120));
                holder.slider.setMax(120);
                holder.slider.setProgress(Math.min(120, Math.max(0, settings.etrvWarmupTimeLimit - 0)));
                break;
            default:
                // Only positions that getItemViewType maps to type 0 reach this method; position 4
                // and positions 8 and above land here.
                throw new RuntimeException("this is wrong:::::" + position);
        }

        final SliderHolder sliderHolder = holder;

        // The listener captures position, so it stays tied to the row it was built for until a
        // later binding replaces it.
        holder.slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                String value;

                switch (position) {
                    case 0:
                        // Moves are reduced to half steps before storing: progress 213 gives 1.3,
                        // which is shown and stored as 1.5, so neighbouring bar positions store
                        // the same value.
                        sliderHolder.value.setText(formatOneDecimal(progress / 10.0 + -20.0));
                        settings.temperatureCalibrationValue = roundToHalf(progress / 10.0 + -20.0);
                        break;
                    case 1:
                        sliderHolder.value.setText(value = formatInteger(progress + -20));
                        // The stored value is parsed back from the text just formatted, so it
                        // equals progress - 20; progress 15 gives -5.
                        settings.humidityCalibrationValue = Integer.parseInt(value);
                        break;
                    case 2:
                        sliderHolder.value.setText(formatOneDecimal(progress / 10.0 + 0.5));
                        settings.comfortModeHysteresisValue = roundToHalf(progress / 10.0 + 0.5);
                        break;
                    case 3:
                        sliderHolder.value.setText(formatOneDecimal(progress / 10.0 + 0.5));
                        settings.ecoModeHysteresisValue = roundToHalf(progress / 10.0 + 0.5);
                        break;
                    case 5:
                        sliderHolder.value.setText(formatInteger(progress + 10));
                        // Integer rows store progress plus the row's minimum, the inverse of the
                        // offset used when binding; progress 20 stores 30.
                        settings.winterResponseTime = progress + 10;
                        break;
                    case 6:
                        sliderHolder.value.setText(formatInteger(progress + 1));
                        settings.summerResponseTime = progress + 1;
                        break;
                    case 7:
                        sliderHolder.value.setText(formatInteger(progress + 0));
                        settings.etrvWarmupTimeLimit = progress + 0;
                        break;
                    default:
                        throw new RuntimeException("onprogreesschange this is wrong!!!" + position);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        return sliderView;
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of distinct values getItemViewType returns, 0 to 4. The list then
        // recycles each view only into rows of the same kind, which the holder casts in the
        // builders rely on.
        return 5;
    }

    @Override
    public int getItemViewType(int position) {
        // Positions 0-3 and 5-7 are sliders, 4 is the seasonal radio, 8 the relay link, 9 the
        // polarity switch, and 10 and 11 the version rows.
        switch (position) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 5:
            case 6:
            case 7:
                return 0;
            case 4:
                return 1;
            case 9:
                return 2;
            case 10:
            case 11:
                return 3;
            case 8:
                return 4;
        }
        throw new RuntimeException("This is wrong getItemViewType" + position);
    }

    @Override
    public int getCount() {
        // Fixed at 12 to cover positions 0 to 11, each of which getItemViewType maps to a type.
        return 12;
    }

    @Override
    public Object getItem(int position) {
        // Rows are not backed by item objects; each builder reads the settings fields directly, so
        // this returns null and getItemId returns 0.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // The view type picks the builder; only sliders and version rows need the position, since
        // every other kind occurs at a single position.
        int type = getItemViewType(position);
        switch (type) {
            case 0:
                return getSliderView(position, view, parent);
            case 1:
                return getRadioView(view, parent);
            case 2:
                return getSwitchView(view, parent);
            case 3:
                return getFirmwareView(position, view, parent);
            case 4:
                return getLinkRelayView(view, parent);
        }
        throw new RuntimeException("No this is wrong type:" + type);
    }


    /**
     * Each holder looks up its child views once at inflation and stores itself in the view tag,
     * where the builders read it back when a view is recycled.
     */
    private class RadioHolder {
        TextView title;
        SegmentedGroup group;
        RadioButton leftButton, rightButton;

        RadioHolder(View view) {
            title = (TextView) view.findViewById(R.id.textview_settingsradio_title);
            group = (SegmentedGroup) view.findViewById(R.id.segmentedgroup_settingsradio);
            leftButton = (RadioButton) view.findViewById(R.id.radiobutton_settingsradio_left);
            rightButton = (RadioButton) view.findViewById(R.id.radiobutton_settingsradio_right);
            view.setTag(this);
        }
    }

    private class SwitchHolder {
        TextView title;
        SwitchButton switchOn, switchOff;

        SwitchHolder(View view) {
            title = (TextView) view.findViewById(R.id.textview_settingsswitch_title);
            switchOn = (SwitchButton) view.findViewById(R.id.switchbutton_settingsswitch_on);
            switchOff = (SwitchButton) view.findViewById(R.id.switchbutton_settingsswitch_off);
            view.setTag(this);
        }
    }

    private class SliderHolder {
        TextView title, value, minValue, maxValue;
        SeekBar slider;

        SliderHolder(View view) {
            title = (TextView) view.findViewById(R.id.textview_settingsslider_title);
            value = (TextView) view.findViewById(R.id.textview_settingsslider_value);
            minValue = (TextView) view.findViewById(R.id.textview_settingsslider_minvalue);
            maxValue = (TextView) view.findViewById(R.id.textview_settingsslider_maxvalue);
            slider = (SeekBar) view.findViewById(R.id.seekbar_settingsslider_slider);
            view.setTag(this);
        }
    }

    private class InfoHolder {
        TextView title, info;

        InfoHolder(View view) {
            title = (TextView) view.findViewById(R.id.textview_settingsinfo_title);
            info = (TextView) view.findViewById(R.id.textview_settingsinfo_info);
            view.setTag(this);
        }
    }

    /**
     * Colours and labels the link row by whether DeviceDao reports a relay id for this device,
     * with -1 meaning none. The hint shows the relay name in both cases, which is "None" when no
     * relay is linked.
     */
    public void bindLinkRelayView(View relayView) {
        TextView label = (TextView) relayView.findViewById(R.id.linkRelayLabel);
        TextView hint = (TextView) relayView.findViewById(R.id.linkRelayHint);

        long deviceId = DeviceDao.getRelayDeviceId(settings.deviceId);

        Resources res;
        if (deviceId != -1) {
            res = context.getResources();
            label.setTextColor(res.getColor(R.color.blue_nest));
            label.setText(R.string.linked_with_relay);
            hint.setText(getLinkedRelayName());
        } else {
            res = context.getResources();
            label.setTextColor(res.getColor(R.color.black));
            label.setText(R.string.link_relay);
            hint.setText(getLinkedRelayName());
        }
    }

    /**
     * Looks up the relay id again, then the relay's row in the "relays" table; returns "None" when
     * no id is linked or that row is not found.
     */
    private String getLinkedRelayName() {
        long relayId = DeviceDao.getRelayDeviceId(settings.deviceId);
        String deviceName = "None";
        if (relayId != -1) {
            Device2 relay = DeviceDao.getDeviceFromTable(relayId, "relays");
            if (relay != null)
                deviceName = relay.name;
        }
        return deviceName;
    }

    /**
     * Uses the default locale, as formatOneDecimal does.
     */
    private String formatInteger(Integer value) {
        return String.format(Locale.getDefault(), "%d", value);
    }

    private String formatOneDecimal(double value) {
        // Rounds to the nearest half before printing: 2.3 doubles to 4.6, rounds to 5 and halves
        // to 2.5, printed with the default locale's decimal separator.
        double rounded = Math.round(value * 2) / 2.0f;
        return String.format(Locale.getDefault(), "%.1f", rounded);
    }

    // Rounds to the nearest 0.5 step, the same value that formatOneDecimal displays
    private double roundToHalf(double value) {
        return Math.round(value * 2) / 2.0f;
    }
}
