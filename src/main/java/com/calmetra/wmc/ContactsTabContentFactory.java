package com.calmetra.wmc;

public class ContactsTabContentFactory {
}
