/*
 * Builds two settings dialogs, one for speech playback and one for reading layout. Each dialog
 * collects the view model's shared and per-book settings flows, and a local flag picks which set
 * is shown and edited. Edits are passed on as copy functions on ReaderSettings. The speech dialog
 * also collects speech state, drives the speech controller reached through vm.app.speech, and
 * reconfigures it when voice-related values change. Every numeric slider goes through
 * ValueControl, which rounds input to its step and clamps it into range.
 */
package ru.fenrira.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.fenrira.data.ReaderSettings
import java.util.Locale
import ru.fenrira.ui.ComposableSingletonsSettingsScreen as Slots

@Composable fun AudioSettings(vm: ReaderViewModel, onClose: ()->Unit, forBook: Boolean = false) {
 val settingsState by vm.settings.collectAsStateWithLifecycle()
 val bookSettingsState by vm.bookSettings.collectAsStateWithLifecycle()
 // Keyed on forBook, so the flag starts over from forBook whenever the caller passes a different
 // value; while forBook stays the same, the user's choice is kept.
 var editingBook by remember(forBook) { mutableStateOf(forBook) }
 // Changes go to the book's own settings or to the shared ones, as chosen above
 fun change(f: (ReaderSettings)->ReaderSettings) { if (editingBook) vm.changeBookSettings(f) else vm.changeSettings(f) }
 val settings = if (editingBook) bookSettingsState else settingsState
 val st by vm.speech.collectAsStateWithLifecycle()
 var help by remember{mutableStateOf(false)}
 // Reruns only when engine, voice, speed or pitch of the displayed set changes. Switching between
 // book and shared settings can change these values and so also reconfigures the engine; the two
 // toggles below do not.
 LaunchedEffect(settings.engine, settings.voice, settings.speed, settings.pitch) { vm.app.speech.configure(settings) }
 AlertDialog(onDismissRequest=onClose, confirmButton={TextButton(onClose,content=Slots.audioDoneButton)},title=Slots.speechText,text={
  Column(Modifier.verticalScroll(rememberScrollState()),verticalArrangement=Arrangement.spacedBy(12.dp)){
   if(forBook){
    // The picked label is turned back into the flag by string equality with the first option.
    Choice("Применять к",if(editingBook)"Этой книге"else"Общим настройкам",listOf("Этой книге","Общим настройкам")){editingBook=it=="Этой книге"}
    if(editingBook)TextButton(AudioResetBookSettingsAction(vm),content=Slots.audioSharedSettingsButton)
   }
   // An engine that is unset or no longer installed matches nothing and shows the first option.
   // That option comes first in the list, before the installed engines' labels.
   val current=st.engines.firstOrNull{it.packageName==settings.engine}?.label?:"Системный"; val opts=listOf("Системный")+st.engines.map{it.label}
   // Speech is paused before the switch. Picking the first option finds no engine with that label,
   // so it stores an empty package. The package "builtin" gets voice "irina" and any other engine
   // clears the voice. If two engines share a label, the first one wins.
   Choice("Движок",current,opts){ vm.app.speech.pause(); val p=st.engines.firstOrNull{x->x.label==it}?.packageName.orEmpty(); change{s->s.copy(engine=p, voice=if(p=="builtin")"irina" else "")} }
   // Labels stay in the same order as st.voices, so an index into labels also indexes the voice.
   val labels=st.voices.map{it.label+if(it.network)" · Нужен интернет"else""}
   val selected=st.voices.firstOrNull{it.name==settings.voice}?.let{it.label+if(it.network)" · Нужен интернет"else""}?:"Автоматически"
   // "Автоматически" is not in labels, so indexOf gives -1, getOrNull gives null, and the voice is
   // stored empty. A repeated label always resolves to its first voice.
   Choice("Голос",selected,listOf("Автоматически")+labels){ l-> vm.app.speech.pause(); change{it.copy(voice=st.voices.getOrNull(labels.indexOf(l))?.name.orEmpty())} }
   ValueControl("Скорость",settings.speed,0.5f..3f,.1f){v->change{it.copy(speed=v)}}
   ValueControl("Тон",settings.pitch,0.5f..2f,.1f){v->change{it.copy(pitch=v)}}
   TextButton({change{it.copy(speed=1f,pitch=1f)}},content=Slots.resetSpeedPitchButton)
   OutlinedButton({vm.app.speech.previewVoice()},enabled=st.ready,content=Slots.listenSampleButton)
   // The whole row handles taps and acts as one switch for accessibility. The inner Switch has no
   // handler and its semantics are cleared, so it is only drawn.
   Row(Modifier.fillMaxWidth().toggleable(settings.autoNext,role=Role.Switch){v->change{it.copy(autoNext=v)}},Arrangement.SpaceBetween,Alignment.Top){Text("Следующая глава автоматически",Modifier.weight(1f));Switch(settings.autoNext,null,Modifier.clearAndSetSemantics{})}
   // The selected label is passed to the timer as-is, and the shown value comes back from speech
   // state.
   Choice("Таймер сна",st.timer,listOf("Выключен","15 минут","30 минут","60 минут","До конца главы")){vm.app.speech.timer(it)}
   Row(Modifier.fillMaxWidth().toggleable(settings.autoScroll,role=Role.Switch){v->change{it.copy(autoScroll=v)}},Arrangement.SpaceBetween,Alignment.Top){Text("Прокручивать текст при озвучивании",Modifier.weight(1f));Switch(settings.autoScroll,null,Modifier.clearAndSetSemantics{})}
   // While dragging, p holds the thumb position so playback progress cannot move it. On release
   // there is one seek to p, and p is then cleared so the slider follows st.progress again.
   // Progress 0.375 is announced as 37%.
   st.content?.let{c->Heading(c.chapter.title); var p by remember{mutableStateOf(null as Float?)}; Slider(p?:st.progress,{p=it},Modifier.semantics{contentDescription="Позиция озвучивания";stateDescription="${((p?:st.progress)*100).toInt()}%"},onValueChangeFinished={p?.let{vm.app.speech.seek(it)};p=null}); TextButton({vm.app.speech.move(-1)},content=Slots.previousSentenceButton); TextButton({vm.app.speech.move(1)},content=Slots.nextSentenceButton); TextButton({if(st.playing)vm.app.speech.pause()else vm.app.speech.play()}){Text(if(st.playing)"Пауза"else"Продолжить")}; TextButton({vm.app.speech.stop()},content=Slots.stopButton)}
   st.message?.let{Text(it,color=MaterialTheme.colorScheme.error)}
   TextButton({help=!help}){Text(if(help)"Скрыть помощь по жесту"else"Управление жестом TalkBack")}; if(help)Text("Для паузы и продолжения используйте двойное касание двумя пальцами при включённом TalkBack. В настройках TalkBack → Жесты этому жесту должно быть назначено управление медиа. Нужны поддержка жестов несколькими пальцами и TalkBack 9.1 или новее. Сначала запустите озвучивание кнопкой «Слушать». На экране блокировки экран должен быть включён.")
  }})}






/**
 * Uses the same per-book or shared switch as the speech dialog, but has no effect that
 * reconfigures anything.
 */
@Composable fun ReadingSettings(vm: ReaderViewModel,onClose:()->Unit, forBook: Boolean=false){val g by vm.settings.collectAsStateWithLifecycle(); val b by vm.bookSettings.collectAsStateWithLifecycle(); var book by remember(forBook){mutableStateOf(forBook)}; val s=if(book)b else g
 // Changes go to the book's own settings or to the shared ones, as chosen above
 fun change(f:(ReaderSettings)->ReaderSettings){if(book)vm.changeBookSettings(f)else vm.changeSettings(f)}
 AlertDialog(onDismissRequest=onClose,confirmButton={TextButton(onClose,content=Slots.readingDoneButton)},title=Slots.readingSettingsText,text={Column(Modifier.verticalScroll(rememberScrollState()),verticalArrangement=Arrangement.spacedBy(12.dp)){
  if(forBook){Choice("Применять к",if(book)"Этой книге"else"Общим настройкам",listOf("Этой книге","Общим настройкам")){book=it=="Этой книге"};if(book)TextButton(ReadingResetBookSettingsAction(vm),content=Slots.readingSharedSettingsButton)}
  ValueControl("Размер текста",s.fontSize,14f..40f,1f){v->change{it.copy(fontSize=v)}}
  ValueControl("Межстрочный интервал",s.lineHeight,1f..2.5f,.1f){v->change{it.copy(lineHeight=v)}}
  ValueControl("Поля",s.margins,8f..40f,2f){v->change{it.copy(margins=v)}}
  // themes and labels are parallel lists. An unknown theme gives index -1, which is coerced to 0,
  // so it shows as the first label.
  val themes=listOf("system","light","dark");val labels=listOf("Системная","Светлая","Тёмная");Choice("Тема",labels[themes.indexOf(s.theme).coerceAtLeast(0)],labels){l->change{it.copy(theme=themes[labels.indexOf(l)])}}
 }}) }
/**
 * The value is shown with one decimal in Russian formatting. The text's semantics are cleared, so
 * the slider alone carries the label and value. steps counts the stops between the ends: 14..40
 * with step 1 gives 26 intervals, so steps is 25 and the slider has 27 positions. Slider and
 * button changes are rounded to the step with rint, where an exact half goes to the even multiple,
 * and then clamped. Each button moves one step and is disabled at its bound; for example 1.3 minus
 * 0.1 gives 1.2.
 */
@Composable fun ValueControl(label:String,value:Float,range:ClosedFloatingPointRange<Float>,step:Float,onChange:(Float)->Unit){Column{Text("$label: ${"%.1f".format(Locale.forLanguageTag("ru"),value)}",Modifier.clearAndSetSemantics{});Slider(value.coerceIn(range.start,range.endInclusive),{onChange(it.norm(step).coerceIn(range.start,range.endInclusive))},Modifier.semantics{contentDescription=label;stateDescription="%.1f".format(Locale.forLanguageTag("ru"),value)},valueRange=range,steps=((range.endInclusive-range.start)/step).toInt()-1);Row(horizontalArrangement=Arrangement.spacedBy(12.dp)){OutlinedButton({onChange((value-step).norm(step).coerceIn(range.start,range.endInclusive))},Modifier.semantics{contentDescription="Уменьшить: $label"},enabled=value>range.start,content=Slots.decreaseButton);OutlinedButton({onChange((value+step).norm(step).coerceIn(range.start,range.endInclusive))},Modifier.semantics{contentDescription="Увеличить: $label"},enabled=value<range.endInclusive,content=Slots.increaseButton)}}}
// Rounds to the nearest multiple of the step
private fun Float.norm(s:Float)=(Math.rint((this/s).toDouble()).toFloat()*s)
