package com.calmetra.wmc.dialogs;

public class CustomButtonDialogConfig {
}
